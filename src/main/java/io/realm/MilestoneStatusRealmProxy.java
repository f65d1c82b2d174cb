/*
 * Backs the MilestoneStatus model with a row of the class_MilestoneStatus table, so each accessor
 * reads or writes that row through a column index looked up by field name in Realm.columnIndices.
 * The static methods do four jobs: create or check the table's schema (an integer id and a link
 * list to class_RealmInt rows), fill an object from a JSONObject or a streaming JsonReader, and
 * copy a detached object into a realm. The imgRealm list is handled through RealmIntRealmProxy,
 * which creates the linked table, parses nested elements and copies them. equals and hashCode
 * identify an object by realm path, table name and row index, not by field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.Status.MilestoneStatus;
import com.solnodor.Network.Model.Status.RealmInt;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MilestoneStatusRealmProxy extends MilestoneStatus
    {

    @Override
    public int getId()
        {
        // checkIfValid runs before the row is touched, so an unusable realm is reported before any
        // read or write.
        realm.checkIfValid();
        // The column stores a long, and the cast keeps only its low 32 bits; a stored 4294967297
        // would read back as 1.
        return (int) row.getLong( Realm.columnIndices.get( "MilestoneStatus" ).get( "id" ) );
    }

    @Override
    public void setId( int value )
        {
        realm.checkIfValid();
        row.setLong( Realm.columnIndices.get( "MilestoneStatus" ).get( "id" ), value );
    }

    @Override
    public RealmList<RealmInt> getImgRealm()
        {
        // Each call wraps the row's current link list in a new RealmList, so edits made through
        // the returned list change the stored links directly. Unlike the id accessors, this one
        // does not call checkIfValid.
        return new RealmList<RealmInt>( RealmInt.class, row.getLinkList( Realm.columnIndices.get( "MilestoneStatus" ).get( "imgRealm" ) ), realm );
    }

    @Override
    public void setImgRealm( final RealmList<RealmInt> value )
        {
        final LinkView links = row.getLinkList( Realm.columnIndices.get( "MilestoneStatus" ).get( "imgRealm" ) );
        // When value is null, the method returns before clear, so the existing links stay as they
        // are.
        if( value == null )
            {
            return;
            }
        // Clearing first makes the list hold exactly the rows of value, in value's order. Only
        // each element's row index is stored, so every element must already be a row in this
        // realm.
        links.clear();
        for( RealmObject linkedObject : value )
            {
            links.add( linkedObject.row.getIndex() );
            }
    }

    /**
     * On first use, creates class_MilestoneStatus with its columns; otherwise returns the existing
     * table without checking its columns, which is left to validateTable.
     */
    public static Table initTable( ImplicitTransaction transaction )
        {
        if( !transaction.hasTable( "class_MilestoneStatus" ) )
            {
            Table table = transaction.getTable( "class_MilestoneStatus" );
            table.addColumn( ColumnType.INTEGER, "id"      );
            // The link column needs its target table, so class_RealmInt is created first when it
            // does not exist yet.
            if( !transaction.hasTable( "class_RealmInt" ) )
                {
                RealmIntRealmProxy.initTable( transaction );
            }
            table.addColumnLink( ColumnType.LINK_LIST, "imgRealm", transaction.getTable( "class_RealmInt" ) );
            table.setPrimaryKey( "" );
            return table;
        }
        else
            {
            return transaction.getTable( "class_MilestoneStatus" );
        }
    }

    /**
     * Throws IllegalStateException when an existing class_MilestoneStatus table differs from what
     * initTable builds: a column count other than two, id not INTEGER, imgRealm not LINK_LIST, or
     * class_RealmInt absent. A missing class_MilestoneStatus table passes without error.
     */
    public static void validateTable( ImplicitTransaction transaction )
        {
        if( transaction.hasTable( "class_MilestoneStatus" ) )
            {
            Table table = transaction.getTable( "class_MilestoneStatus" );
            if( table.getColumnCount() != 2 )
                {
                throw new IllegalStateException( "Column count does not match" );
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // Building a name-to-type map lets the checks below ignore column order. The loop
            // bound of 2 matches the count checked above, so every column index stays in range.
            for( long i = 0; i < 2; i++ )
                {
                columnTypes.put( table.getColumnName( i ), table.getColumnType( i ) );
            }

            if( !columnTypes.containsKey( "id" ) )
                {
                throw new IllegalStateException( "Missing column 'id'" );
            }
            if( columnTypes.get( "id" ) != ColumnType.INTEGER )
                {
                throw new IllegalStateException( "Invalid type 'int' for column 'id'" );
            }

            if( !columnTypes.containsKey( "imgRealm" ) )
                {
                throw new IllegalStateException( "Missing column 'imgRealm'" );
            }
            if( columnTypes.get( "imgRealm" ) != ColumnType.LINK_LIST )
                {
                throw new IllegalStateException( "Invalid type 'RealmInt' for column 'imgRealm'" );
            }
            // Only the existence of the target table is checked, not that imgRealm links to it.
            if( !transaction.hasTable( "class_RealmInt" ) )
                {
                throw new IllegalStateException( "Missing table 'class_RealmInt' for column 'imgRealm'" );
            }
            }
        }

    public static List<String> getFieldNames()
        {
        // The order matches the column order that initTable creates.
        return Arrays.asList( "id", "imgRealm" );
    }

    public static void populateUsingJsonObject( MilestoneStatus obj, JSONObject json ) throws JSONException
        {
        // A null realm marks a standalone object, whose list elements are plain RealmInt
        // instances; a managed object gets a new row from createObject for each element instead.
        boolean standalone = obj.realm == null;
        if( json.has( "id" ) )
            {
            obj.setId( json.getInt( "id" ) );
        }
        if( json.has( "imgRealm" ) )
            {
            if( standalone )
                {
                // A standalone object's list is replaced with an empty one before appending. A
                // managed object keeps its existing links and gains the new ones after them: two
                // existing links plus a three-element array give five.
                obj.setImgRealm( new RealmList<RealmInt>() );
            }
            JSONArray array = json.getJSONArray( "imgRealm" );
            // Each array element is read with getJSONObject, which throws JSONException if the
            // element is not an object.
            for( int i = 0; i < array.length(); i++ )
                {
                RealmInt element = standalone ? new RealmInt() : obj.realm.createObject( RealmInt.class );
                RealmIntRealmProxy.populateUsingJsonObject( element, array.getJSONObject( i ) );
                obj.getImgRealm().add( element );
            }
        }
    }

    /**
     * Consumes one whole JSON object from reader, through its closing brace. Unknown keys, and
     * known keys whose value is an explicit null, fall to skipValue, so those fields keep their
     * prior values.
     */
    public static void populateUsingJsonStream( MilestoneStatus obj, JsonReader reader ) throws IOException
        {
        boolean standalone = obj.realm == null;
        reader.beginObject();
        while( reader.hasNext() )
            {
            String name = reader.nextName();

            if( name.equals( "id" ) && reader.peek() != JsonToken.NULL )
                {
                obj.setId( reader.nextInt() );
                }
            else if( name.equals( "imgRealm" ) && reader.peek() != JsonToken.NULL )
                {
                reader.beginArray();
                if( standalone )
                    {
                    obj.setImgRealm( new RealmList<RealmInt>() );
                }
                while( reader.hasNext() )
                    {
                    RealmInt element = standalone ? new RealmInt() : obj.realm.createObject( RealmInt.class );
                    // RealmIntRealmProxy.populateUsingJsonStream must consume exactly one element,
                    // so the next hasNext sees either the following element or the end of the
                    // array.
                    RealmIntRealmProxy.populateUsingJsonStream( element, reader );
                    obj.getImgRealm().add( element );
                }
                reader.endArray();
            }
            else
                {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public static MilestoneStatus copyOrUpdate(Realm realm, MilestoneStatus object, boolean update)
        {
        // No primary key, so always copy
        return copy( realm, object , false);
    }

    /**
     * Always adds a new row, even if newObject is already managed. Each list element goes through
     * RealmIntRealmProxy.copyOrUpdate with the caller's update flag.
     */
    public static MilestoneStatus copy( Realm realm, MilestoneStatus newObject, boolean update) {
        // Create the Realm object and populate it
        MilestoneStatus realmObject = realm.createObject( MilestoneStatus.class );
        realmObject.setId(newObject.getId());
        RealmList<RealmInt> imgRealmList = newObject.getImgRealm();
        // When newObject's list is null, the new row's link list stays empty.
        if ( imgRealmList != null ) {
            RealmList<RealmInt> imgRealmRealmList = realmObject.getImgRealm();
            for ( int i = 0; i < imgRealmList.size(); i++ ) {
                imgRealmRealmList.add( RealmIntRealmProxy.copyOrUpdate( realm, imgRealmList.get( i ), update ) );
            }
        }
        return realmObject;
    }

    /**
     * Overwrites id on an existing managed object and replaces all its links with copies of
     * newObject's elements, passing update as true to RealmIntRealmProxy.copyOrUpdate.
     */
    static MilestoneStatus update(Realm realm, MilestoneStatus realmObject, MilestoneStatus newObject) {
        realmObject.setId( newObject.getId() );
        RealmList<RealmInt> imgRealmList = newObject.getImgRealm();
        RealmList<RealmInt> imgRealmRealmList = realmObject.getImgRealm();
        // The list is cleared before the null check, so a null list on newObject leaves
        // realmObject with no links.
        imgRealmRealmList.clear();
        if ( imgRealmList != null ) {
            for ( int i = 0; i < imgRealmList.size(); i++ ) {
                imgRealmRealmList.add( RealmIntRealmProxy.copyOrUpdate( realm, imgRealmList.get( i ), true ) );
            }
        }
        return realmObject;
    }

    @Override
    public String toString()
        {
        // Invalid objects return a fixed marker without reading the row.
        if( !isValid() )
            {
            return "Invalid object";
            }
        StringBuilder stringBuilder = new StringBuilder( "MilestoneStatus = [" );
        stringBuilder.append( "{id:" ).append( getId() );
        stringBuilder.append( "}," );
        stringBuilder.append( "{imgRealm:" );
        // Only the list size is printed, for example "MilestoneStatus =
        // [{id:5},{imgRealm:RealmList<RealmInt>[3]}]".
        stringBuilder.append( "RealmList<RealmInt>[" ).append( getImgRealm().size() ).append( "]" );
        stringBuilder.append( "}" );
        stringBuilder.append( "]" );
        return stringBuilder.toString();
    }

    @Override
    public int hashCode()
        {
        // The hash uses the same three parts that equals compares, so equal proxies always hash
        // alike; field values play no part.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ( ( realmName != null ) ? realmName.hashCode() : 0 );
        result = 31 * result + ( ( tableName != null ) ? tableName.hashCode() : 0 );
        // XOR of the two halves folds the 64-bit index into an int: index 5 gives 5, and index
        // 2^32 gives 1.
        result = 31 * result + ( int ) ( rowIndex ^ ( rowIndex >>> 32 ) );
        return result;
    }

    @Override
    public boolean equals( Object o )
        {
        if( this == o ) return true;
        // Requiring the exact same class means a plain MilestoneStatus never equals a proxy.
        if( o == null || getClass() != o.getClass() ) return false;

        MilestoneStatusRealmProxy aMilestoneStatus = ( MilestoneStatusRealmProxy ) o;

        String path = realm.getPath();
        String otherPath = aMilestoneStatus.realm.getPath();
        if( path != null ? !path.equals( otherPath ) : otherPath != null ) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aMilestoneStatus.row.getTable().getName();
        if( tableName != null ? !tableName.equals( otherTableName ) : otherTableName != null ) return false;

        // Two proxies are equal only when they refer to the same row index of the same table in a
        // realm with the same path.
        if( row.getIndex() != aMilestoneStatus.row.getIndex() ) return false;

        return true;
    }

    }

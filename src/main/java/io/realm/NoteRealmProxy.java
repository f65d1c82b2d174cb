/*
 * Backs the Note model with a row of the class_Note table: every accessor first checks that the
 * realm is usable, then reads or writes one column found by name in Realm.columnIndices. initTable
 * and validateTable create or check the eleven-column schema, in which id is the primary key. The
 * two populate methods fill a Note from a JSONObject or from a JsonReader, always going through
 * the setters. copyOrUpdate looks for an existing row with the same id and either overwrites it
 * with update or adds a new row with copy. equals and hashCode compare realm path, table name and
 * row index rather than field contents.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.solnodor.Network.Model.Note;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteRealmProxy extends Note
    {

    @Override
    public int getId()
        {
        realm.checkIfValid();
        // The id column stores a long narrowed to int here. Values written through setId always
        // fit, but a wider stored value would come back with only its low 32 bits.
        return (int) row.getLong( Realm.columnIndices.get( "Note" ).get( "id" ) );
    }

    @Override
    public void setId( int value )
        {
        realm.checkIfValid();
        // setId writes the primary-key column directly; copyOrUpdate later finds rows by this
        // value, so changing it changes which row an id lookup returns.
        row.setLong( Realm.columnIndices.get( "Note" ).get( "id" ), value );
    }

    @Override
    public int getChildID()
        {
        realm.checkIfValid();
        return (int) row.getLong( Realm.columnIndices.get( "Note" ).get( "childID" ) );
    }

    @Override
    public void setChildID( int value )
        {
        realm.checkIfValid();
        row.setLong( Realm.columnIndices.get( "Note" ).get( "childID" ), value );
    }

    @Override
    public int getUid()
        {
        realm.checkIfValid();
        return (int) row.getLong( Realm.columnIndices.get( "Note" ).get( "uid" ) );
    }

    @Override
    public void setUid( int value )
        {
        realm.checkIfValid();
        row.setLong( Realm.columnIndices.get( "Note" ).get( "uid" ), value );
    }

    @Override
    public int getNid()
        {
        realm.checkIfValid();
        return (int) row.getLong( Realm.columnIndices.get( "Note" ).get( "nid" ) );
    }

    @Override
    public void setNid( int value )
        {
        realm.checkIfValid();
        row.setLong( Realm.columnIndices.get( "Note" ).get( "nid" ), value );
    }

    @Override
    public int getCid()
        {
        realm.checkIfValid();
        return (int) row.getLong( Realm.columnIndices.get( "Note" ).get( "cid" ) );
    }

    @Override
    public void setCid( int value )
        {
        realm.checkIfValid();
        row.setLong( Realm.columnIndices.get( "Note" ).get( "cid" ), value );
    }

    @Override
    public String getCont()
        {
        realm.checkIfValid();
        // cont is the only STRING column. copy and update replace a null source value with ""
        // before calling setCont, but direct callers pass their value through unchanged.
        return row.getString( Realm.columnIndices.get( "Note" ).get( "cont" ) );
    }

    @Override
    public void setCont( String value )
        {
        realm.checkIfValid();
        row.setString( Realm.columnIndices.get( "Note" ).get( "cont" ), value );
    }

    @Override
    public int getKind()
        {
        realm.checkIfValid();
        return (int) row.getLong( Realm.columnIndices.get( "Note" ).get( "kind" ) );
    }

    @Override
    public void setKind( int value )
        {
        realm.checkIfValid();
        row.setLong( Realm.columnIndices.get( "Note" ).get( "kind" ), value );
    }

    @Override
    public double getTs()
        {
        realm.checkIfValid();
        // ts and deleted are stored as DOUBLE columns and are read without any conversion.
        return row.getDouble( Realm.columnIndices.get( "Note" ).get( "ts" ) );
    }

    @Override
    public void setTs( double value )
        {
        realm.checkIfValid();
        row.setDouble( Realm.columnIndices.get( "Note" ).get( "ts" ), value );
    }

    @Override
    public double getDeleted()
        {
        realm.checkIfValid();
        return row.getDouble( Realm.columnIndices.get( "Note" ).get( "deleted" ) );
    }

    @Override
    public void setDeleted( double value )
        {
        realm.checkIfValid();
        row.setDouble( Realm.columnIndices.get( "Note" ).get( "deleted" ), value );
    }

    @Override
    public long getLastSync()
        {
        realm.checkIfValid();
        // lastSync and modified use the INTEGER column type at full 64-bit width, with no
        // narrowing, unlike the int fields.
        return row.getLong( Realm.columnIndices.get( "Note" ).get( "lastSync" ) );
    }

    @Override
    public void setLastSync( long value )
        {
        realm.checkIfValid();
        row.setLong( Realm.columnIndices.get( "Note" ).get( "lastSync" ), value );
    }

    @Override
    public long getModified()
        {
        realm.checkIfValid();
        return row.getLong( Realm.columnIndices.get( "Note" ).get( "modified" ) );
    }

    @Override
    public void setModified( long value )
        {
        realm.checkIfValid();
        row.setLong( Realm.columnIndices.get( "Note" ).get( "modified" ), value );
    }

    /**
     * On first use, creates class_Note with eleven columns in the same order getFieldNames lists
     * them. An existing table is returned unchanged, with no schema check.
     */
    public static Table initTable( ImplicitTransaction transaction )
        {
        if( !transaction.hasTable( "class_Note" ) )
            {
            Table table = transaction.getTable( "class_Note" );
            table.addColumn( ColumnType.INTEGER, "id"      );
            table.addColumn( ColumnType.INTEGER, "childID"      );
            table.addColumn( ColumnType.INTEGER, "uid"      );
            table.addColumn( ColumnType.INTEGER, "nid"      );
            table.addColumn( ColumnType.INTEGER, "cid"      );
            table.addColumn( ColumnType.STRING, "cont"      );
            table.addColumn( ColumnType.INTEGER, "kind"      );
            table.addColumn( ColumnType.DOUBLE, "ts"      );
            table.addColumn( ColumnType.DOUBLE, "deleted"      );
            table.addColumn( ColumnType.INTEGER, "lastSync"      );
            table.addColumn( ColumnType.INTEGER, "modified"      );
            // copyOrUpdate reads this key back with table.getPrimaryKey and searches it with
            // findFirstLong, so id is the column that drives the choice between update and copy.
            table.setPrimaryKey( "id" );
            return table;
        }
        else
            {
            return transaction.getTable( "class_Note" );
        }
    }

    /**
     * Throws IllegalStateException at the first mismatch with the schema initTable builds: a
     * column count other than 11, a missing name, or a wrong type. An absent class_Note table
     * passes, and the primary-key setting is not examined.
     */
    public static void validateTable( ImplicitTransaction transaction )
        {
        if( transaction.hasTable( "class_Note" ) )
            {
            Table table = transaction.getTable( "class_Note" );
            if( table.getColumnCount() != 11 )
                {
                throw new IllegalStateException( "Column count does not match" );
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            // Mapping names to types makes the checks independent of column order. The bound of 11
            // equals the count verified above, so every index passed to getColumnName is in range.
            for( long i = 0; i < 11; i++ )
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

            if( !columnTypes.containsKey( "childID" ) )
                {
                throw new IllegalStateException( "Missing column 'childID'" );
            }
            if( columnTypes.get( "childID" ) != ColumnType.INTEGER )
                {
                throw new IllegalStateException( "Invalid type 'int' for column 'childID'" );
            }

            if( !columnTypes.containsKey( "uid" ) )
                {
                throw new IllegalStateException( "Missing column 'uid'" );
            }
            if( columnTypes.get( "uid" ) != ColumnType.INTEGER )
                {
                throw new IllegalStateException( "Invalid type 'int' for column 'uid'" );
            }

            if( !columnTypes.containsKey( "nid" ) )
                {
                throw new IllegalStateException( "Missing column 'nid'" );
            }
            if( columnTypes.get( "nid" ) != ColumnType.INTEGER )
                {
                throw new IllegalStateException( "Invalid type 'int' for column 'nid'" );
            }

            if( !columnTypes.containsKey( "cid" ) )
                {
                throw new IllegalStateException( "Missing column 'cid'" );
            }
            if( columnTypes.get( "cid" ) != ColumnType.INTEGER )
                {
                throw new IllegalStateException( "Invalid type 'int' for column 'cid'" );
            }

            if( !columnTypes.containsKey( "cont" ) )
                {
                throw new IllegalStateException( "Missing column 'cont'" );
            }
            if( columnTypes.get( "cont" ) != ColumnType.STRING )
                {
                throw new IllegalStateException( "Invalid type 'String' for column 'cont'" );
            }

            if( !columnTypes.containsKey( "kind" ) )
                {
                throw new IllegalStateException( "Missing column 'kind'" );
            }
            if( columnTypes.get( "kind" ) != ColumnType.INTEGER )
                {
                throw new IllegalStateException( "Invalid type 'int' for column 'kind'" );
            }

            if( !columnTypes.containsKey( "ts" ) )
                {
                throw new IllegalStateException( "Missing column 'ts'" );
            }
            if( columnTypes.get( "ts" ) != ColumnType.DOUBLE )
                {
                throw new IllegalStateException( "Invalid type 'double' for column 'ts'" );
            }

            if( !columnTypes.containsKey( "deleted" ) )
                {
                throw new IllegalStateException( "Missing column 'deleted'" );
            }
            if( columnTypes.get( "deleted" ) != ColumnType.DOUBLE )
                {
                throw new IllegalStateException( "Invalid type 'double' for column 'deleted'" );
            }

            if( !columnTypes.containsKey( "lastSync" ) )
                {
                throw new IllegalStateException( "Missing column 'lastSync'" );
            }
            // The type message says long while the expected ColumnType is INTEGER, because that
            // column type holds the Java long field.
            if( columnTypes.get( "lastSync" ) != ColumnType.INTEGER )
                {
                throw new IllegalStateException( "Invalid type 'long' for column 'lastSync'" );
            }

            if( !columnTypes.containsKey( "modified" ) )
                {
                throw new IllegalStateException( "Missing column 'modified'" );
            }
            if( columnTypes.get( "modified" ) != ColumnType.INTEGER )
                {
                throw new IllegalStateException( "Invalid type 'long' for column 'modified'" );
            }
            }
        }

    public static List<String> getFieldNames()
        {
        // The order matches the columns added in initTable.
        return Arrays.asList( "id", "childID", "uid", "nid", "cid", "cont", "kind", "ts", "deleted", "lastSync", "modified" );
    }

    /**
     * Applies only the keys present in json; absent keys leave the current value. For
     * {"id":3,"cont":"x"}, only id and cont change. A value that cannot be read as the needed type
     * makes org.json throw JSONException partway through, leaving the fields already set in place.
     */
    public static void populateUsingJsonObject( Note obj, JSONObject json ) throws JSONException
        {
        if( json.has( "id" ) )
            {
            obj.setId( json.getInt( "id" ) );
        }
        if( json.has( "childID" ) )
            {
            obj.setChildID( json.getInt( "childID" ) );
        }
        if( json.has( "uid" ) )
            {
            obj.setUid( json.getInt( "uid" ) );
        }
        if( json.has( "nid" ) )
            {
            obj.setNid( json.getInt( "nid" ) );
        }
        if( json.has( "cid" ) )
            {
            obj.setCid( json.getInt( "cid" ) );
        }
        if( json.has( "cont" ) )
            {
            obj.setCont( json.getString( "cont" ) );
        }
        if( json.has( "kind" ) )
            {
            obj.setKind( json.getInt( "kind" ) );
        }
        if( json.has( "ts" ) )
            {
            obj.setTs( json.getDouble( "ts" ) );
        }
        if( json.has( "deleted" ) )
            {
            obj.setDeleted( json.getDouble( "deleted" ) );
        }
        if( json.has( "lastSync" ) )
            {
            // getLong keeps the full 64-bit range for lastSync and modified, where getInt on the
            // int fields would not.
            obj.setLastSync( json.getLong( "lastSync" ) );
        }
        if( json.has( "modified" ) )
            {
            obj.setModified( json.getLong( "modified" ) );
        }
    }

    /**
     * Consumes one whole JSON object from reader. A known key with an explicit null, or an unknown
     * key, goes to skipValue, so for {"id":null,"kind":2} id keeps its old value and kind becomes
     * 2.
     */
    public static void populateUsingJsonStream( Note obj, JsonReader reader ) throws IOException
        {
        reader.beginObject();
        while( reader.hasNext() )
            {
            String name = reader.nextName();

            if( name.equals( "id" ) && reader.peek() != JsonToken.NULL )
                {
                obj.setId( reader.nextInt() );
                }
            else if( name.equals( "childID" ) && reader.peek() != JsonToken.NULL )
                {
                obj.setChildID( reader.nextInt() );
                }
            else if( name.equals( "uid" ) && reader.peek() != JsonToken.NULL )
                {
                obj.setUid( reader.nextInt() );
                }
            else if( name.equals( "nid" ) && reader.peek() != JsonToken.NULL )
                {
                obj.setNid( reader.nextInt() );
                }
            else if( name.equals( "cid" ) && reader.peek() != JsonToken.NULL )
                {
                obj.setCid( reader.nextInt() );
                }
            else if( name.equals( "cont" ) && reader.peek() != JsonToken.NULL )
                {
                obj.setCont( reader.nextString() );
                }
            else if( name.equals( "kind" ) && reader.peek() != JsonToken.NULL )
                {
                obj.setKind( reader.nextInt() );
                }
            else if( name.equals( "ts" ) && reader.peek() != JsonToken.NULL )
                {
                obj.setTs( reader.nextDouble() );
                }
            else if( name.equals( "deleted" ) && reader.peek() != JsonToken.NULL )
                {
                obj.setDeleted( reader.nextDouble() );
                }
            else if( name.equals( "lastSync" ) && reader.peek() != JsonToken.NULL )
                {
                obj.setLastSync( reader.nextLong() );
                }
            else if( name.equals( "modified" ) && reader.peek() != JsonToken.NULL )
                {
                obj.setModified( reader.nextLong() );
                }
            else
                {
                // skipValue consumes a whole value, nested arrays and objects included, so the
                // next nextName call stays aligned.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Returns a managed Note holding object's data. With update true, it searches the primary-key
     * column for object.getId(). If id 7 is found at row 12, a proxy over row 12 is overwritten by
     * update. If id 8 is not found, or update is false, copy adds a new row.
     */
    public static Note copyOrUpdate(Realm realm, Note object, boolean update)
        {
        NoteRealmProxy realmObject = null;
        boolean canUpdate = update;
        if( update )
            {
            Table table = realm.getTable( Note.class );
            long pkColumnIndex = table.getPrimaryKey();
            // findFirstLong returns the first matching row, so only that row is updated even if
            // several share the id.
            long rowIndex = table.findFirstLong( pkColumnIndex, object.getId() );
            // -1 means no row with this primary key exists
            if( rowIndex != -1L )
                {
                // The proxy is built directly over the found row, with realm and row assigned by
                // hand, so no new row is added.
                realmObject = new NoteRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getRow( rowIndex );
            }
            else
                {
                // Falling back to copy still passes the original update flag, which copy does not
                // read.
                canUpdate = false;
            }
        }

        if( canUpdate )
            {
            return  update(realm, realmObject, object);
        }
        else
            {
            return  copy(realm, object , update);
        }
    }

    /**
     * Always appends a new row through createObject and copies all eleven fields, id included, so
     * no existing row with the same id is looked up.
     */
    public static Note copy( Realm realm, Note newObject, boolean update) {
        // Create the Realm object and populate it
        Note realmObject = realm.createObject( Note.class );
        realmObject.setId(newObject.getId());
        realmObject.setChildID(newObject.getChildID());
        realmObject.setUid(newObject.getUid());
        realmObject.setNid(newObject.getNid());
        realmObject.setCid(newObject.getCid());
        // A null cont is stored as an empty string, so the new row never gets a null from this
        // path.
        realmObject.setCont(newObject.getCont() != null ? newObject.getCont() : "");
        realmObject.setKind(newObject.getKind());
        realmObject.setTs(newObject.getTs());
        realmObject.setDeleted(newObject.getDeleted());
        realmObject.setLastSync(newObject.getLastSync());
        realmObject.setModified(newObject.getModified());
        return realmObject;
    }

    /**
     * Overwrites every field except id; the row was found by that id, so it already holds the same
     * value. A null cont becomes "" here as it does in copy.
     */
    static Note update(Realm realm, Note realmObject, Note newObject) {
        realmObject.setChildID( newObject.getChildID() );
        realmObject.setUid( newObject.getUid() );
        realmObject.setNid( newObject.getNid() );
        realmObject.setCid( newObject.getCid() );
        realmObject.setCont( newObject.getCont() != null ? newObject.getCont() :"" );
        realmObject.setKind( newObject.getKind() );
        realmObject.setTs( newObject.getTs() );
        realmObject.setDeleted( newObject.getDeleted() );
        realmObject.setLastSync( newObject.getLastSync() );
        realmObject.setModified( newObject.getModified() );
        return realmObject;
    }

    @Override
    public String toString()
        {
        // Invalid objects return a fixed marker without reading any column.
        if( !isValid() )
            {
            return "Invalid object";
            }
        StringBuilder stringBuilder = new StringBuilder( "Note = [" );
        // Prints all eleven fields in column order, for example "Note =
        // [{id:1},{childID:0},{uid:4},...]", with the getters' values as read from the row.
        stringBuilder.append( "{id:" ).append( getId() );
        stringBuilder.append( "}," );
        stringBuilder.append( "{childID:" ).append( getChildID() );
        stringBuilder.append( "}," );
        stringBuilder.append( "{uid:" ).append( getUid() );
        stringBuilder.append( "}," );
        stringBuilder.append( "{nid:" ).append( getNid() );
        stringBuilder.append( "}," );
        stringBuilder.append( "{cid:" ).append( getCid() );
        stringBuilder.append( "}," );
        stringBuilder.append( "{cont:" ).append( getCont() );
        stringBuilder.append( "}," );
        stringBuilder.append( "{kind:" ).append( getKind() );
        stringBuilder.append( "}," );
        stringBuilder.append( "{ts:" ).append( getTs() );
        stringBuilder.append( "}," );
        stringBuilder.append( "{deleted:" ).append( getDeleted() );
        stringBuilder.append( "}," );
        stringBuilder.append( "{lastSync:" ).append( getLastSync() );
        stringBuilder.append( "}," );
        stringBuilder.append( "{modified:" ).append( getModified() );
        stringBuilder.append( "}" );
        stringBuilder.append( "]" );
        return stringBuilder.toString();
    }

    @Override
    public int hashCode()
        {
        // The hash uses the same realm path, table name and row index that equals compares, so two
        // proxies on one row hash alike whatever their field values.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ( ( realmName != null ) ? realmName.hashCode() : 0 );
        result = 31 * result + ( ( tableName != null ) ? tableName.hashCode() : 0 );
        // The long row index is folded to an int by XOR of its upper and lower halves: index 5
        // gives 5, and index 2^32 gives 1.
        result = 31 * result + ( int ) ( rowIndex ^ ( rowIndex >>> 32 ) );
        return result;
    }

    @Override
    public boolean equals( Object o )
        {
        if( this == o ) return true;
        // An exact class match means a plain Note is never equal to a NoteRealmProxy.
        if( o == null || getClass() != o.getClass() ) return false;

        NoteRealmProxy aNote = ( NoteRealmProxy ) o;

        String path = realm.getPath();
        String otherPath = aNote.realm.getPath();
        if( path != null ? !path.equals( otherPath ) : otherPath != null ) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aNote.row.getTable().getName();
        if( tableName != null ? !tableName.equals( otherTableName ) : otherTableName != null ) return false;

        // Matching path and table still require the same row index; two rows with identical field
        // values stay unequal.
        if( row.getIndex() != aNote.row.getIndex() ) return false;

        return true;
    }

    }

/*
 * Defines the device table schema and a value object for one row. DeviceDbHelper creates the table
 * from CREATE_TABLE_SQL and maps each row to an instance.
 */
package unnamed;

import android.provider.BaseColumns;

public class DeviceEntry implements BaseColumns{
    public static final String TABLE_NAME = "device";

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ADDRESS = "address";

    /**
     * The UNIQUE address column allows only one row per device address. _id is the BaseColumns
     * primary key.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE "
            + TABLE_NAME
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_NAME + " TEXT NOT NULL,"
            + COLUMN_ADDRESS + " TEXT NOT NULL UNIQUE)";

    public final String name;
    public final String address;

    public DeviceEntry(String name, String address) {
        this.name = name;
        this.address = address;
    }

    @Override
    public String toString() {
        return "DeviceEntry(" + this.name + ", " + this.address + ")";
    }
}

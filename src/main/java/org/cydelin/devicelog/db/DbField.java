/*
 * Describes one table column: its double-quoted name, its raw name, and its column definition for
 * a create-table statement. The owning table class builds its fields from these.
 */
package org.cydelin.devicelog.db;

public class DbField {

    public DbField(String rawName, String type) {
        // The raw name is wrapped in double quotes, so it reads as a SQL identifier; ("rowid",
        // "integer primary key") gives the definition "rowid" integer primary key, and a null type
        // gives only the quoted name.
        asString = "\"" + rawName + "\"";
        name = asString;
        nameRaw = rawName;
        this.definition = asString + (type == null ? "" : (" " + type));
    }

    private final String asString;

    public String getName(boolean quoted) {
        return quoted ? name : nameRaw;
    }

    public final String name;
    public final String nameRaw;

    @Override
    public String toString() {
        return asString;
    }

    public String definition() {
        return definition;
    }

    /**
     * Joins the quoted names with bare commas, as in "type","code"; an empty array gives an empty
     * string.
     */
    public static String list(DbField[] keys) {

        boolean first = true;
        StringBuilder result = new StringBuilder();
        for (DbField k : keys) {
            if (!first) {
                result.append(",");
            }
            first = false;
            result.append(k);
        }
        return result.toString();
    }

    private final String definition;
}

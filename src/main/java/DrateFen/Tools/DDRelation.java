package DrateFen.Tools;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Data dictionary relation - one record per relation.
 */
public class DDRelation {
    public static final String sql_table_name = "DDRelations";

    public static final int delete_policy_prevent = 0;
    public static final int delete_policy_cascade = 1;
    public static final int delete_policy_clear = 2;

    public static final int null_policy_disallow = 0;
    public static final int null_policy_allow = 1;
    public static final int null_policy_ignore = 2;

    private String child_table = null;
    private String fkey = null;
    private String parent_table = null;

    private boolean implemented = false;

    private int delete_policy = delete_policy_prevent;
    private int null_policy = null_policy_disallow;

    // runtime variable - not sql record
    private transient String child_controlling_class = null;


    /**
     * Create a DDRelation from a db record.
     *
     * @param dbr db record containing DDRelation information
     * @throws SQLException on any error fetching fields from db record
     */
    public DDRelation(DBRecord dbr) throws SQLException {
        // Table names and the foreign key are lowercased here, so lookups in getForeignKeys and
        // getDeleteConstraints match only lowercase table names; mixed-case input finds nothing.
        child_table = dbr.getString("child_table").toLowerCase();
        fkey = dbr.getString("fkey").toLowerCase();
        parent_table = dbr.getString("parent_table").toLowerCase();

        implemented = dbr.getBoolean("implemented");

        // Stored as a raw int and not range-checked; a value outside 0..2 makes deleteReference,
        // preventDelete and clearReference all return false.
        delete_policy = dbr.getInt("delete_policy");
        null_policy = dbr.getInt("null_policy");
    }

    /**
     * Fetch all DDRelation records in this database.
     *
     * @return array of DDRelation records, or null on error
     */
    public static ArrayList<DDRelation> fetch(DBConnectionManager dbcm) {
        try {
            DBConnection dbc = dbcm.getConnection();
            return fetch(dbc);
        }
        catch (Exception e) {
            // Errors are logged and swallowed; callers must treat a null return as failure,
            // distinct from an empty list.
            AppLogger.error(e);
            return null;
        }
        finally {
            // Runs on both the success and the error path, so the connection is freed even when
            // fetch throws.
            dbcm.freeConnection();
        }
    }

    /**
     * Fetch all DDRelation records in this database.
     *
     * @return array of DDRelation records
     */
    public static ArrayList<DDRelation> fetch(DBConnection dbc) throws SQLException {
        ArrayList<DDRelation> relations = new ArrayList<DDRelation>();

        String sql = "select * from " + dbc.table(sql_table_name);

        DBRecord dbr = dbc.getRecordSet(sql);

        while (dbr.nextRecord()) {
            DDRelation ddr = new DDRelation(dbr);
            relations.add(ddr);
        }
        return relations;
    }

    /**
     * Returns the relations in which table_name is the child, or null (not an empty list) when
     * there are none.
     */
    public static ArrayList<DDRelation> getForeignKeys(DBConnection dbc, String table_name) throws SQLException {
        ArrayList<DDRelation> al = new ArrayList<DDRelation>();

        ArrayList<DDRelation> relations = dbc.ddRelations();

        // A null relation list from the connection is treated as no relations.
        for(int i = 0; relations != null && i < relations.size(); ++i) {
            DDRelation ddr = relations.get(i);

            if(ddr.child_table.equals(table_name)) {
                al.add(ddr);
            }
        }

        if(al.isEmpty()) {
            al = null;
        }

        return al;
    }

    /**
     * Returns the relations in which table_name is the parent, or null (not an empty list) when
     * there are none.
     */
    public static ArrayList<DDRelation> getDeleteConstraints(DBConnection dbc, String table_name) throws SQLException {
        ArrayList<DDRelation> al = new ArrayList<DDRelation>();

        ArrayList<DDRelation> relations = dbc.ddRelations();

        for(int i = 0; relations != null && i < relations.size(); ++i) {
            DDRelation ddr = relations.get(i);

            if(ddr.parent_table.equals(table_name)) {
                al.add(ddr);
            }
        }

        if(al.isEmpty()) {
            al = null;
        }

        return al;
    }

    public void setChildControllingClass(String child_controlling_class) {
        this.child_controlling_class = child_controlling_class;
    }

    public String foreignKey() {
        return fkey;
    }

    /**
     * Can change the foreign key in the child record to a possibly different parent record.
     *
     * @return true if foreign key can be changed
     */
    public boolean changeForeignKey() {
        // Only the ignore policy blocks re-pointing; both disallow and allow permit changing the
        // key.
        return null_policy != null_policy_ignore;
    }

    /**
     * Foreign key required in the child record to point at a parent record.
     *
     * @return true if foreign key must be kept valid
     */
    public boolean requiredForeignKey() {
        return null_policy == null_policy_disallow;
    }

    /**
     * When the parent record is deleted, the child record should also be deleted.
     *
     * @return true if child needs to be deleted
     */
    public boolean deleteReference() {
        return delete_policy == delete_policy_cascade;
    }

    /**
     * As long as the child record references the parent record, the parent record
     * cannot be deleted.
     *
     * @return true if child references the parent
     */
    public boolean preventDelete() {
        return delete_policy == delete_policy_prevent;
    }

    /**
     * If the parent is deleted, the foreign key in the child record must be
     * set to null.
     *
     * @return true if foreign key needs to be set to null
     */
    public boolean clearReference() {
        return delete_policy == delete_policy_clear;
    }

    public String childTable() {
        return child_table;
    }

    public String parentTable() {
        return parent_table;
    }

    public int nullPolicy() {
        return null_policy;
    }

    /**
     * Relationship is explicitly implemented in the code.
     *
     * @return true if relationship is explicitly implemented
     */
    public boolean implemented() {
        return implemented;
    }

    /**
     * Class that controls the child records of the relationship.
     *
     * @return the name of the class that controls the relationship, or null
     */
    public String childControllingClass() {
        return child_controlling_class;
    }
}

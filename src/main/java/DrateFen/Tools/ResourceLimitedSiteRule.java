/*
 * Declares an annotation with the same shape as the department rule, but its Type constants cover
 * sites. Each rule names one constant, a key string and an optional keyType, and each constant
 * fixes a procedure string and a method-info string written as a dotted class path, a hash sign
 * and a method name. For every site constant, the method name after the hash sign is
 * getSystemUserSiteId. Several constants share a procedure string or a method-info string, so
 * neither value alone identifies a constant.
 */
package DrateFen.Tools;

public @interface ResourceLimitedSiteRule {
    /**
     * The value of this string constant repeats its own name exactly.
     */
    static final String RESOURCE_LIMITED_SITE_KEY_TYPE_MAP = "RESOURCE_LIMITED_SITE_KEY_TYPE_MAP";

    /**
     * Both strings are set once by the constructor and have no setters, so each constant's values
     * stay fixed.
     */
    enum Type {
        CUSTOMERSMULTISITE("p_resource_isolation_customer_site", "ANServlet.Customer#getSystemUserSiteId"),
        ACTIVITYMULTISITE("p_resource_isolation_activity_site", "ANServlet.Activity#getSystemUserSiteId"),
        PACKAGEMULTISITE("p_resource_isolation_package_site", "ANServlet.Package#getSystemUserSiteId"),
        CHARGEFINANCIALMULTISITE("p_resource_isolation_charge_site", "ANServlet.Charge#getSystemUserSiteId"),
        GLACCOUNTFINANCIALMULTISITE("p_resource_isolation_glaccount_site", "ANServlet.GLAccount#getSystemUserSiteId"),
        USAGEFEEFINANCIALMULTISITE("p_resource_isolation_usagefee_site", "ANHTMLObjects.UsageFeeHTML#getSystemUserSiteId"),
        LEAGUEMULTISITE("p_resource_isolation_league_site", "ANServlet.League#getSystemUserSiteId"),
        CENTERMULTISITE("p_resource_isolation_center_site", "ANHTMLObjects.CenterHTML#getSystemUserSiteId"), // This site is for center based search screen
        FACILITYMULTISITE("p_resource_isolation_facility_site", "ANServlet.Facility#getSystemUserSiteId"),
        CAMPAIGNMULTISITE("p_resource_isolation_campaign_site", "ANServlet.Campaign#getSystemUserSiteId"),
        INSTRUCTORTIMESHEETMULTISITE("p_resource_isolation_instructor_timesheet_site", "ANBusinessObjects.InstructorTimesheetEntryBO#getSystemUserSiteId"),
        DAYCAREMULTISITE("p_resource_isolation_daycare_site", "ANServlet.DCProgram#getSystemUserSiteId"),
        /**
         * The league schedule and schedule-pairing constants reuse the same method-info string as
         * LEAGUEMULTISITE.
         */
        LEAGUESCHEDULEMULTISITE("p_resource_isolation_league_schedule_site", "ANServlet.League#getSystemUserSiteId"),
        LEAGUESCHEDULEPAIRINGMULTISITE("p_resource_isolation_league_schedule_pairing_site", "ANServlet.League#getSystemUserSiteId"),
        POSPRODUCTMULTISITE("p_resource_isolation_pos_product_site", "ANServlet.POSProduct#getSystemUserSiteId"),
        PRODUCTORDERMULTISITE("p_resource_isolation_product_order_site", "ANServlet.POSProduct#getSystemUserSiteId"),
        PREPCODEMULTISITE("p_resource_isolation_prep_code_site", "ANServlet.Facility#getSystemUserSiteId"),
        CAMPAIGNDIVISIONMULTISITE("p_resource_isolation_campaign_division_site", "ANServlet.Campaign#getSystemUserSiteId"),
        CAMPAIGNDIVISIONLEADERMULTISITE("p_resource_isolation_campaign_division_leader_site", "ANServlet.Campaign#getSystemUserSiteId"),
        CAMPAIGNMANAGERMULTISITE("p_resource_isolation_campaign_manager_site", "ANServlet.Campaign#getSystemUserSiteId"),
        CAMPAIGNTEAMMULTISITE("p_resource_isolation_campaign_team_site", "ANServlet.Campaign#getSystemUserSiteId"),
        CAMPAIGNTEAMLEADERMULTISITE("p_resource_isolation_campaign_team_leader_site", "ANServlet.Campaign#getSystemUserSiteId"),
        CAMPAIGNERMULTISITE("p_resource_isolation_campaigner_site", "ANServlet.Campaign#getSystemUserSiteId"),
        FACILITYDISCLAIMERMULTISITE("p_resource_isolation_disclaimer_site", "ANServlet.Disclaimer#getSystemUserSiteId"),
        FACILITYSTANDARDCHARGEMULTISITE("p_resource_isolation_standard_charges_center_site", "ANServlet.StandardCharge#getSystemUserSiteId"),
        FACILITYTYPEMULTISITE("p_resource_isolation_facility_type_site", "ANHTMLObjects.FacilityTypeHTML#getSystemUserSiteId"),
        STAGEMULTISITE("p_resource_isolation_stage_site", "ANServlet.Stage#getSystemUserSiteId"),
        FACILITYGROUPMULTISITE("p_resource_isolation_facility_group_site", "ANServlet.FacilityGroup#getSystemUserSiteId"),
        LOCKERMULTISITE("p_resource_isolation_locker_site", "ANServlet.LockerGroup#getSystemUserSiteId"),
        EVENTTYPEMULTISITE("p_resource_isolation_event_type_site", "ANServlet.EventType#getSystemUserSiteId"),
        DRESSINGROOMMULTISITE("p_resource_isolation_dressing_room_site", "ANHTMLObjects.DressingRoomHTML#getSystemUserSiteId"),
        /**
         * This shares its procedure string with CENTERMULTISITE, so a lookup by procedure string
         * cannot tell the two apart.
         */
        FACILITYOVERLAPMULTISITE("p_resource_isolation_center_site", "ANServlet.FacilityOverlap#getSystemUserSiteId"),
        /**
         * This shares its procedure string with CHARGEFINANCIALMULTISITE but points at a different
         * method-info string.
         */
        FACILITYCHARGEMULTISITE("p_resource_isolation_charge_site", "ANServlet.FacilityGroup#getSystemUserSiteId"),
        SCHEDULETYPEMULTISITE("p_resource_isolation_schedule_type_multisite", "ANServlet.ScheduleType#getSystemUserSiteId"),
        FACILITYPREPCODEMULTISITE("p_resource_isolation_prepcodes_site", "ANServlet.PrepCode#getSystemUserSiteId");

        @TrulyStatic("not org specific")
        private String procedure;
        @TrulyStatic("not org specific")
        private String methodInfo;

        Type(String procedure, String methodInfo) {
            this.procedure = procedure;
            this.methodInfo = methodInfo;
        }

        public String getProcedure() {
            return procedure;
        }

        public String getMethodInfo() {
            return methodInfo;
        }
    }

    /**
     * This selects the constant, and with it the procedure and method-info pair that applies to
     * the annotated element.
     */
    public Type type();

    public String key();

    /**
     * When omitted, this is the empty string, so code that reads it cannot tell an omitted value
     * from an explicitly empty one.
     */
    public String keyType()
            default "";
}

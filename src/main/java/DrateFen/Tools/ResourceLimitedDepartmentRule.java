/*
 * Declares an annotation whose rules pair a Type constant with a key string and an optional
 * keyType that defaults to the empty string. Each Type constant fixes a procedure string and a
 * method-info string, which its getters return.
 */
package DrateFen.Tools;

public @interface ResourceLimitedDepartmentRule {
    static final String RESOURCE_LIMITED_DEPARTMENT_KEY_TYPE_MAP = "RESOURCE_LIMITED_DEPARTMENT_KEY_TYPE_MAP";

    enum Type {
        ACTIVITYMULTIDEPARTMENT("p_resource_isolation_activity_department",
                "ANServlet.Activity#getSystemUserDepartments");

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

    public Type type();

    public String key();

    public String keyType()
            default "";
}

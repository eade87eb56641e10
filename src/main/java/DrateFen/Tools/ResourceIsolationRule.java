/*
 * Marks code with a resource isolation Type and a key. Each Type names either a procedure or a
 * "class#method" string.
 */
package DrateFen.Tools;

public @interface ResourceIsolationRule {
  public Type type();
  public String key();
  enum Type {
    /**
     * Every constant except TEAM and FAMILY has a procedure. MEMBERSHIP's methodInfo is an empty
     * string rather than null, so a null check alone treats it as present.
     */
    RECEIPT("p_resource_isolation_receipt", null),
    TRANSACTION("p_resource_isolation_transaction", null),
    MEMBERSHIP("p_resource_isolation_membership", ""),
    ACCOUNTBALANCE("p_resource_isolation_account_balance", null),
    PERMIT("p_resource_isolation_permit", null),
    EPAYMENT("p_resource_isolation_epayment", null),
    SCHOLARSHIP("p_resource_isolation_scholarship", null),
    TEAM(null, "ANServlet.Team#checkUserAccess"),
    FAMILY(null, "ANServlet.Customer#checkCustomerInFamily"),
    CUSTOMERSMULTISITE("p_resource_isolation_customer_site", null);

    @TrulyStatic("not org specific")
    private String procedure;
    @TrulyStatic("not org specific")
    private String methodInfo;

    Type(final String procedure, final String methodInfo) {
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
}

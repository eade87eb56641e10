/*
 * Holds paging state (page size, page count, current page, record count) and turns it into two
 * outputs. One is an HTML page index written into a Parameters map by expanding backtick
 * templates. The other is paged SQL that wraps a caller's query. multiple_page is recomputed
 * whenever the page count changes. When it is false, put skips the index and the instance SQL
 * methods return the query unchanged. A prefix lets several pagers share one Parameters map
 * without key collisions.
 */
package DrateFen.Tools;

import java.io.Serializable;

public class Page implements Serializable {
  /**
   * In these templates, {prefix} is replaced with put's prefix before substitution. Backtick names
   * are then filled from Parameters, and if/elseif/endif picks the bold current-page cell or a
   * link.
   */
  private static final String templet_table_start = "<table align=\"left\" cellpadding=\"5\" cellspacing=\"1\" border=\"0\"><tr>";
  private static final String templet_first_page = "<td><a href=\"`action_sdi`?{prefix}page_size=`{prefix}page_size`&{prefix}page_count=`{prefix}page_count`&{prefix}record_count=`{prefix}record_count`&{prefix}page_number=1&`{prefix}extra_parm`\"><img src=\"^images^/firstpage_arrow.gif\" alt=\"First page\" title=\"First Page\" border=0></a></td>";
  private static final String templet_previous_page = "<td><a href=\"`action_sdi`?{prefix}page_size=`{prefix}page_size`&{prefix}page_count=`{prefix}page_count`&{prefix}record_count=`{prefix}record_count`&{prefix}page_number=`{prefix}previous_page`&`{prefix}extra_parm`\"><img src=\"^images^/previouspage_arrow.gif\" alt=\"Previous page\" title=\"Page `{prefix}previous_page`\" border=0></a></td>";
  private static final String templet_page_num =
      "`if({prefix}is_current_page)`<td class=\"txtBold\">`{prefix}page_num`</td>`elseif`<td><a href=\"`action_sdi`?{prefix}page_size=`{prefix}page_size`&{prefix}page_count=`{prefix}page_count`&{prefix}record_count=`{prefix}record_count`&{prefix}page_number=`{prefix}page_num`&`{prefix}extra_parm`\">`{prefix}page_num`</a></td>`endif`";
  private static final String templet_page_num_with_form =
      "&nbsp;`if({prefix}is_current_page)`<b>`{prefix}page_num`</b>`elseif`<a href=\"#\" onclick='{prefix}setPage(document.search_form,`{prefix}page_num`)'>`{prefix}page_num`</a>`endif`";
  private static final String templet_next_page = "<td><a href=\"`action_sdi`?{prefix}page_size=`{prefix}page_size`&{prefix}page_count=`{prefix}page_count`&{prefix}record_count=`{prefix}record_count`&{prefix}page_number=`{prefix}next_page`&`{prefix}extra_parm`\"><img src=\"^images^/nextpage_arrow.gif\" alt=\"Next page\" title=\"Page `{prefix}next_page`\" border=0></a></td>";
  private static final String templet_last_page = "<td><a href=\"`action_sdi`?{prefix}page_size=`{prefix}page_size`&{prefix}page_count=`{prefix}page_count`&{prefix}record_count=`{prefix}record_count`&{prefix}page_number=`{prefix}page_count`&`{prefix}extra_parm`\"><img src=\"^images^/lastpage_arrow.gif\" alt=\"Last page\" title=\"Last Page\" border=0></a></td>";
  private static final String templet_table_end = "<td>&nbsp;(`{prefix}page_number`/`{prefix}page_count`)</td></tr></table>";
  private static final int DEFAULT_PAGE_SIZE = 30;

  protected int page_size = DEFAULT_PAGE_SIZE;
  protected int page_count = 1;
  protected int page_number = 1;
  protected int record_count = 0;
  protected String orderBy;
  private boolean multiple_page = false;

  public Page() {
  }

  public Page(int record_count, int page_count, int page_number) {
    this(record_count, page_count, page_number, DEFAULT_PAGE_SIZE);
  }

  /**
   * An explicit page_count wins. Otherwise it is derived by ceiling division: 61 records at 30 per
   * page gives 61/30 = 2, plus 1 for the remainder, so 3 pages. Non-positive size or page number
   * fall back to 30 and 1. page_number is not capped at page_count.
   */
  public Page(int record_count, int page_count, int page_number, int page_size) {
    this.record_count = record_count;
    this.page_size = (page_size > 0)?page_size:DEFAULT_PAGE_SIZE;
    if (page_count > 0) {
      this.page_count = page_count;
    } else if (record_count > 0) {
      this.page_count = record_count / this.page_size;
      if ((record_count % this.page_size) > 0)
        this.page_count++;
    } else
      this.page_count = 1;
    multiple_page = this.page_count > 1;
    this.page_number = (page_number > 0)?page_number:1;
  }

  public int getPageSize() {
    return page_size;
  }

  /**
   * Does not recompute page_count, so call it before setRecordCount when both change.
   */
  public void setPageSize(int page_size) {
    if (page_size > 0)
      this.page_size = page_size;
  }

  public boolean isMultiplePage() {
    return multiple_page;
  }

  public int getPageCount() {
    return page_count;
  }

  public void setPageCount(int page_count)
  {
    this.page_count = (page_count > 0)?page_count:1;
    multiple_page = page_count > 1;
  }

  public int getPageNumber() {
    return page_number;
  }

  public void setPageNumber(int page_number) {
    this.page_number = (page_number > 0)?page_number:1;
  }
  public int getRecordCount() {
    return record_count;
  }

  /**
   * A zero or negative record count leaves page_count as it was, while multiple_page is still
   * refreshed from it.
   */
  public void setRecordCount(int record_count) {
    this.record_count = record_count;
    if (record_count > 0) {
      this.page_count = record_count / this.page_size;
      if ((record_count % this.page_size) > 0)
        this.page_count++;
    }
    multiple_page = this.page_count > 1;
  }

  public static int getDefaultPageSize() {
    return DEFAULT_PAGE_SIZE;
  }

  public static enum order_option {
    ASC,
    DESC;

    private order_option() {
    }
  }

  public void put(HTML html, Parameters p) {
    put(html, p, 10);
  }

  public void put(HTML html, Parameters p, int maxLinkCount) {
    put(html, p, maxLinkCount, "");
  }

  /**
   * Publishes the five paging values under prefixed keys first, because the index templates read
   * them back from p.
   */
  public void put(HTML html, Parameters p, int maxLinkCount, String prefix) {
    if (prefix == null)
      prefix = "";
    p.put(prefix + "page_size", this.page_size);
    p.put(prefix + "record_count", this.record_count);
    p.put(prefix + "page_count", this.page_count);
    p.put(prefix + "page_number", this.page_number);
    p.put(prefix + "multiple_page", this.multiple_page);
    if (this.multiple_page)
      putPageIndex(html, p, maxLinkCount, prefix);
  }

  /**
   * The inner query is re-issued with a TOP so that it can keep its own ORDER BY as a derived
   * table. Rows are then skipped with NOT IN on id.
   */
  public String getPageSQLWithOriginalOrder(String sql, String id) {
    if (!multiple_page) {
      return sql;
    }

    sql = sql.trim();
    int idx_l = sql.indexOf("select");
    int idx_u = sql.indexOf("SELECT");
    if (idx_l != -1 || idx_u != -1) {
      String t_sql = sql.substring((idx_l < idx_u ? idx_l : idx_u) + "select ".length());

      // With no known record count, the TOP becomes a count(*) over the query's top-level FROM
      // clause. Only space-separated tokens equal to exactly "select" or "from" are counted. The
      // loop stops at the FROM that brings the select count back to zero.
      if (record_count <= 0) {
        int select_count = 0;
        int from_count = 0;
        int from_idx = 0;
        int orderBy_idx = 0;
        boolean match_select_flag = false;
        String l_sql = sql.toLowerCase();
        String sql_a[] = l_sql.split(" ");
        for (String str : sql_a) {
          if (str.equals("select")) {
            match_select_flag = true;
            select_count++;
          } else if (str.equals("from")) {
            select_count--;
            from_count++;
            if (match_select_flag && select_count == 0) {
              break;
            }
          }
        }

        // Advances past the from_count-th "from" in the lowercased text. The lowercased text is
        // the same length as sql, so the index is valid in sql.
        for (int i = 0; i < from_count; i++) {
          from_idx = l_sql.indexOf("from", from_idx) + "from ".length();
        }
        orderBy_idx = l_sql.lastIndexOf(" order ");
        sql = "select top (select count(*) from " + sql.substring(from_idx, orderBy_idx > 0 ? orderBy_idx : sql.length()) + ")" + t_sql;
      } else {
        sql = "select top (" + record_count + ") "  + t_sql ;
      }
    }

    StringBuilder p_sql = new StringBuilder();
    // For example, with page size 30 and page 3, this takes the first 30 rows whose id is not
    // among the first 60 ids.
    p_sql.append("SELECT TOP ").append(page_size).append(" * FROM (").append(sql);
    p_sql.append(") AS T WHERE (").append(id).append(" NOT IN (SELECT TOP ");
    p_sql.append((page_size*(page_number - 1))).append(" ").append(id).append(" FROM (").append(sql).append(") AS TT)").append(")");

    return p_sql.toString();
  }
  /**
   * sql must contain #order# (otherwise substring(-1) throws) and #select#. Everything from
   * #order# to the end becomes the ROW_NUMBER ordering. With size 20 and page 2, rows 21 to 40 are
   * kept. The "sort" text closes the parenthesis opened by "head".
   */
  public static String getPageSQLWithOriginalOrder(String sql, int pageSize, int pageNumber) {

    int page_number = Math.max(pageNumber, 1);
    int first_item = (page_number - 1) * pageSize;
    int limit = page_number * pageSize;
    StringBuilder preSql = new StringBuilder();

    // 取排序語果及切出data query DB不support的語法
    sql = sql.toLowerCase();
    String orderByString = sql.substring(sql.indexOf("#order#")).replaceAll("#order#", "order");
    sql = sql.substring(0, sql.indexOf("#order#"));

    String head = "SELECT * FROM (SELECT ROW_NUMBER() OVER(" + orderByString + ") AS rowNum,";
    // 不能換行
    String sort = ") AS t WHERE rowNum > %s AND rowNum <= %s ";

    String replace = sql.replace("#select#", head);
    preSql.append(replace).append(String.format(sort, first_item, limit));

    return preSql.toString();
  }

  /**
   * Appends OFFSET/FETCH to sql as given, so sql must already end in an ORDER BY. page_number is
   * not clamped: size 25 and page 3 gives OFFSET 50, FETCH NEXT 25.
   */
  public static String getPageSQLByFetchNext(String sql, String id, int page_size, int page_number) {
    StringBuilder p_sql = new StringBuilder();
    p_sql.append(sql);
    p_sql.append(" OFFSET ").append( page_size * (page_number -1) ).append(" ROWS FETCH NEXT ").append( page_size ).append(" ROWS ONLY ");

    return p_sql.toString();
  }

  /**
   * Key-based paging: beyond page 1 it keeps ids past the last id of the earlier pages. For
   * example, ASC, size 10, page 3: ids greater than the MAX of the first 20 ids, then the top 10.
   * For DESC it uses less than the MIN.
   */
  public String getPageSQLOrderById(String sql, String id, order_option order) {
    if (!multiple_page) {
      return sql;
    }

    StringBuilder p_sql = new StringBuilder();
    p_sql.append("SELECT TOP ").append(page_size).append(" * FROM (").append(sql);
    p_sql.append(") AS T ");

    if(page_number > 1){
      p_sql.append("WHERE (").append(id).append(order.equals(order_option.ASC) ? " > " : " < ");
      p_sql.append("(SELECT ").append(order.equals(order_option.ASC) ? " MAX( " : " MIN( ").append(id).append(") FROM ");
      p_sql.append("(SELECT TOP ").append((page_size*(page_number - 1))).append(" ").append(id).append(" FROM (").append(sql);
      p_sql.append(") AS TT ORDER BY " ).append(id).append(" ").append(order.name()).append(") AS TTT)").append(")");
    }
    p_sql.append(" ORDER BY ").append(id).append(" ").append(order.name());

    return p_sql.toString();
  }

  /**
   * maxLinkCount outside 4..10 resets to 10. First/previous links appear only after page 1, and
   * next/last only before the last page.
   */
  private void putPageIndex(HTML html, Parameters p, int maxLinkCount, String prefix) {
    if (prefix == null)
      prefix = "";
    if (maxLinkCount > 10 || maxLinkCount < 4)
      maxLinkCount = 10;
    p.put(prefix + "previous_page", this.page_number - 1);
    p.put(prefix + "next_page", this.page_number + 1);
    StringBuilder page_index = new StringBuilder();
    page_index.append(templet_table_start);
    if (this.page_number > 1) {
      String t_template_first_page = templet_first_page.replace("{prefix}", prefix);
      String t_templet_previous_page = templet_previous_page.replace("{prefix}", prefix);
      page_index.append(t_template_first_page).append(t_templet_previous_page);
    }
    // The window is centred on the current page. With 25 pages, page 12 and max 10, sn = 7 and en
    // = 16. At page 24, sn = 19 and en is capped at 25, so fewer links are shown.
    int sn = (this.page_number > maxLinkCount / 2) ? this.page_number - maxLinkCount / 2 : 1;
    int en = (this.page_count - sn > maxLinkCount - 1) ? sn + maxLinkCount - 1 : this.page_count;
    StringBuilder pagenumberlist = new StringBuilder();

    String t_templet_page_num = templet_page_num.replace("{prefix}", prefix);
    String t_templet_page_num_with_form = templet_page_num_with_form.replace("{prefix}", prefix);
    for (int i = sn; i <= en; i++) {
      // page_num and is_current_page are overwritten each pass, so each template must be expanded
      // inside the loop.
      p.put(prefix + "page_num", i);
      p.put(prefix + "is_current_page", i == this.page_number);
      page_index.append(HTML.stringBSubstitute(t_templet_page_num, p));
      pagenumberlist.append(HTML.stringBSubstitute(t_templet_page_num_with_form, p));
    }

    p.put(prefix + "pagenumberlist", pagenumberlist);

    String t_templet_next_page = templet_next_page.replace("{prefix}", prefix);
    String t_templet_last_page = templet_last_page.replace("{prefix}", prefix);
    if (this.page_number < this.page_count)
      page_index.append(t_templet_next_page).append(t_templet_last_page);
    page_index.append(templet_table_end.replace("{prefix}", prefix));
    // The finished markup is run through static substitution, then parameter substitution, and
    // stored as PageIndex.
    p.put(prefix + "PageIndex", HTML.stringSubstitute(html.staticSubstitutions(page_index.toString(), null, null), p, null));
  }

  public String getOrderBy() {
    return orderBy;
  }

  /**
   * Returns ASC regardless of orderBy.
   */
  public order_option getOrderOption() {
    return order_option.ASC;
  }
}

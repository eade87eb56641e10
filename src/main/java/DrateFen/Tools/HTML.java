package DrateFen.Tools;

import com.alrorel.libcontext.ClassSynchronizationManager;
import com.alrorel.libcontext.LibOrgContext;
import com.alrorel.util.legacy.StaticInvokerHelper;
import com.alrorel.util.legacy.functions.NoneParameterFunction;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

/**
 * A class that holds html page code, provides substitution and writes it to the provided HttpServletResponse.
 * Supports simple if statements, and reads files from the html directory or from a war/zip file in that directory.
 */
public class HTML {
    /** Tri-state values: blank, yes and no */
    public static final int tristate_blank = 0;
    public static final int tristate_yes = 1;
    public static final int tristate_no = 2;
    public static final String[] tristate_options = {"", "Yes", "No" };
    public static final String[] tristate_options_with_default = {"Use Default", "Yes", "No" };
    public static final String[] notes_section_options = {"", "Collapse", "Expand" };

    /** Number of calendar years cached for year dropdowns */
    public static final int years_to_cache = 11;

    private static final String HELP_MAPPING_FILE_LINE_SEPARATOR = " |" + System.getProperty("line.separator");

    public static final String SERVER_CSRF_TOKEN = "server_csrf_token";
    public static final String CSRF_TOKEN_KEY = "csrf_token_key";
    
    private static final String SCRF_INPUT_TEMPLATE = "\n<input type=\"hidden\" name=\"csrf_token_key\" anetsecuritytype=\"CSRF\" value=\"%s\">\n";

    private static final String[] years;
    private static final String[] month_numbers;
    private static final String[] month_names;
    private static final String[] months;

    public static final String param_error_msg = "errormsg";
    public static final String param_info_msg = "infomsg";
    public static final String param_warning_msg = "warningmsg";
    public static final String email_special_characters = "!#$%&'*+-/=?^_`{|}~";
    public static final String param_mobile_api_flag = "is_mobile_api";
    public static final String param_mobile_error_msg = "mobile_errormsg";
    public static final String param_mobile_warning_msg = "mobile_warningmsg";
    public static final String one_half = "&#189;";
    
    /** Customizable html values with their default and trainer default values */
    public static enum CustomizableHtmlValue {
    	/*                             name, default_value, default_trainer_value */
    	fl("Proxima Nova","Proxima Nova"),
        bgcolor("#DCEEFF","#FFFFCC"),
        list_row_background("#FFFFFF","#FFFFFF"),
        odd_row_color("#FFFFFF","#FFFFFF"),
        even_row_color("#FFFFFF","#FFFFFF"),
        link("#009DDA","#009DDA"),
        vlink("#017198","#017198"),
        alink("#017198","#017198"),
        hover_color("#017198","#017198"),
        text("#313741","#313741"),
        page_head_text("#FFFFFF","#083039"),
        page_head_background("#003580","#FFCC00"),
        section_text("#313741","#313741"),
        section_background("#FFFFFF","#FFFFFF"),
        login_box("#313741","#313741"),
        login_box_text("#000000","#000000"),
        heading_text("#748288","#748288"),
        heading_background("#FFFFFF","#FFFFFF"),
        heading_link("#009DDA","#009DDA"),
        heading_vlink("#017198","#017198"),
        heading_alink("#017198","#017198"),
        heading_hover_link("#017198","#017198"),
        menu_frame_background_color("#313741","#313741"),
        menu_button_color("#F6F6F6","#F6F6F6"),
        menu_text_color("#FFFFFF","#FFFFFF"),
        menu_button_over_color("#009DDA","#009DDA"),
        menu_subtext_color("#FFFFFF","#FFFFFF"),
        menu_sub_bg("#313741","#313741"),
        menu_scrollbar_face_color("#7BB6F9","#7BB6F9"),
        tab_bg("#F6F6F6","#F6F6F6"),
        tab_bg_text("#083039","#083039"),
        tab_menu_bg("#E0E0E0","#E0E0E0"),
        tab_menu_head_bg("#CCCCCC","#CCCCCC"),
        tab_menu_selected_bg("#CCCCCC","#CCCCCC"),
        tab_menu_selected_head_bg("#AAAAAA","#AAAAAA"),
        tab_menu_text_color("#083039","#083039"),
        banner_background("#0091D3","#FFFFCC"),
        banner_text("#FFFFFF","#333333"),
        inner_heading_background("#FFFFFF","#FFFFFF"),
        inner_heading_text("#313741","#313741"),
        inner_body_background("#FFFFFF","#FFFFFF"),
        inner_body_text("#313741","#313741"),
        widget_backgound("#EBEBEB", "EBEBEB"),
        widget_heading_background_color("#CCE6FF","#FFFFCC"),
        widget_heading_text_color("#3D3D3D","#3D3D3D"),
        widget_body_background_color("#EBEBEB","EBEBEB"),
        widget_body_text_color("#083039","#083039");
        
		private final String default_value;
        private final String default_trainer_value;

        CustomizableHtmlValue(String default_value, String default_trainer_value ) {
            this.default_value = default_value;
            this.default_trainer_value = default_trainer_value;
        }

        public String defaultValue() {
            return default_value;
        }

        public String defaultTrainerValue() {
            return default_trainer_value;
        }
    }

    public static enum CustomizableButtonValue {
        button_font("Proxima Nova","Proxima Nova"),
        button_font_color("#FFFFFF","#FFFFFF"),
        button_bg_color("#4DBDE9","#4DBDE9"),
        add_cart_button_font_color("#FFFFFF","#FFFFFF"),
        add_cart_button_bg_color("#69A64E","#69A64E");

        private final String default_value;
        private final String default_trainer_value;

        CustomizableButtonValue(String default_value, String default_trainer_value ) {
            this.default_value = default_value;
            this.default_trainer_value = default_trainer_value;
        }

        public String defaultValue() {
            return default_value;
        }

        public String defaultTrainerValue() {
            return default_trainer_value;
        }
    }
    
    public static enum PublicPages {
    	FacilityReceipt(1),
    	Receipt(1),
    	RegistrationRollOverResult(1),

    	ActivityDetail(2),
    	ActivityDirectoryDetail(2),
    	ConfirmFacilityList(2),
    	DCProgramDetail(2),
    	DonationDetail(2),
    	FacilityDetail(2),
    	FacilityPackageDetail(2),
    	FacilitySchedule(2),
    	FacilityScheduleDetail(2),
    	FacilitySearchDetail(2),
    	FacilitySearchResults(2),
    	FacilitySelectList(2),
    	InstructorDetail(2),
    	Leagues(2),
    	LeagueSchedule(2),
    	MembershipDetail(2),
    	OnlineCampaignList(2),
    	OnlineGiftCertificateTypeDetail(2),
    	OnlineGiftCertificateTypeList(2),
    	OnlineMembershipList(2),

    	ActivityAttendanceDate(3),
    	ActivityAttendanceInstructorSchedule(3),
    	AccountBalance(3),
    	AccountBalanceDetail(3),
    	AccountBalanceList(3),
    	AccountBalancePayment(3),
    	AccountCredit(3),
    	AccountDeposit(3),
    	AccountDetail(3),
    	AccountOptions(3),
    	AccountPayment(3),
    	AccountPaymentCreditCard(3),
    	ActivityRoster(3),
    	AddFacilitySearchDate(3),
    	AddFamilyMember(3),
    	AttendanceForm(3),
    	AuthorizedAgent(3),
    	BookmarkSite(3),
    	CenterDetail(3),
    	ChangeAddress(3),
    	ChangeAuthorizedPickups(3),
    	ChangeCompany(3),
    	ChangeContractOnline(3),
    	ChangeCustomerSkill(3),
    	ChangeFacilitySearchDate(3),
    	ChangeFamilyMember(3),
    	ChangeLeagueScheduleScoreOnline(3),
    	ChangePassword(3),
    	ChecklistTransactions(3),
    	ConfirmFacilityDates(3),
    	CustomerCustomQuestionOnline(3),
    	CustomerCustomQuestionOnlineList(3),
    	CustomerSkillList(3),
    	EmptyCart(3),
    	FacilityReserve(3),
    	FacilitySearch(3),
    	FamilyAccountPayments(3),
    	FamilyMember(3),
    	faqPage(3),
    	FindRefTransPrivateLesson(3),
    	ForgetLoginName(3),
    	ForgotLoginNameMessage(3),
    	LeagueContacts(3),
    	LeagueScheduleOnlineNotes(3),
    	LeagueSchedulePairing(3),
    	LeagueScheduleScoresOnline(3),
    	LeagueStandings(3),
    	Login(3),
    	MemberSkillsOnline(3),
    	ModifyScheduleInfo(3),
    	NoAccountDetail(3),
    	NoScholarship(3),
    	OnlineActivityGrades(3),
    	OnlineAddPlayers(3),
    	OnlineChangeAutoPaymentInfo(3),
    	OnlineChangePlayer(3),
    	OnlineChangeTeam(3),
    	OnlineChangeTransaction(3),
    	OnlineDCProgramGrades(3),
    	OnlineDeferredPaymentForm(3),
    	OnlineEmailLink(3),
    	OnlineEmailLinkConfirmation(3),
    	OnlineEmailPlayers(3),
    	OnlineInstructorViewBooking(3),
    	OnLineIntroduction(3),
    	OnlineLeagueScheduleForTeamContact(3),
    	OnlineLeaguesForTeamContact(3),
    	OnlineModifyFacilityScheduleDate(3),
    	OnlinePayOnAccount(3),
    	OnlinePayOnAccountPayment(3),
    	OnlinePermitSchedule(3),
    	OnlinePlayerRoster(3),
    	OnlineReserveOptions(3),
    	OnlineSchedulePairingScoreForTeamContact(3),
    	OnlineScholarshipList(3),
    	OnlineScholarshipDetail(3),
    	OnlineSelectAutoPaymentPlanSetupList(3),
    	OnlineSelectContract(3),
    	OnlineSelectContractActivity(3),
    	OnlineSelectContractActivityParticipant(3),
    	OnlineSelectContractAdministrator(3),
    	OnlineSelectTeam(3),
    	OnlineTaxReceipts(3),
    	PermitDetail(3),
    	PermitList(3),
    	PermitSchedule(3),
    	ReceiptDetail(3),
    	RequestAccount(3),
    	RequestAccountDelayed(3),
    	TeamPlayers(3),
    	Teams(3),
    	TeamSchedule(3),
    	TransactionChecklist(3),
    	TransactionDetail(3),

    	DepositCreditCard(4),
    	EditDCHours(4),
    	OnlineAutoPaymentPlan(4),
    	FacilityConflict(4),
    	FacilityDates(4),
    	FacilityDatesPattern(4),
    	FacilityTimeChooser(4),
    	FacilityTimes(4),
    	OnlineCreateTeam(4),
    	OnlineDCParticipant(4),
    	OnlineDonationForm(4),
    	OnlineFacilityChecklist(4),
    	OnlineGiftCertificateInformation(4),
    	OnlineMembershipRenewalForm(4),
    	OnlineMembershipSaleForm(4),
    	OnlineMembershipSaleOrRenewal(4),
    	OrderConfirmationPaymentInfo(4),
    	PrivateLessonReservationForm(4),
    	QuickRegisterSelectSubActivity(4),
    	ShoppingCart(4),
    	ShoppingCartReceiptEntryDetail(4),
    	ShoppingCartReceiptEntryParticipant(4),
    	TeamMemberRollOver(4),
    	TransactionDCSessionSelect(4),
    	
    	AdvancedActivitySearch(5),
    	InstructorActivities(5),
    	InstructorActivitiesAttendance(5),
    	InstructorActivitiesParticipantSkills(5),
    	LockerAvailability(5),
    	OnlineIMapReserve(5),
    	OnlineIMapShow(5),
    	OnlineOfficialViewSchedules(5),
    	OnlinePaymentDetail(5),
    	OnlineQuickReservationForm(5),
    	OnlineSelectPermit(5),
    	ScheduledDates(5);
    	
    	private final int category;
    	private static final Map<String, PublicPages> nameToValueMap = new HashMap();
    	   
    	static {
    	for (PublicPages value : EnumSet.allOf(PublicPages.class))
    	nameToValueMap.put(value.name(), value);
    	}
    	    
    	PublicPages(int category) {
    		this.category = category;
    	}

    	public static PublicPages forName(String name) {
    		return nameToValueMap.get(name);
    	}
    	
    	public int category() {
    		return category;
    	}
    }
   
    static {
        // Years values for the next 11 years
        Calendar cal = Calendar.getInstance();
        // Moves to the first day of the first month so the year list depends only on the year the
        // class is loaded.
        cal.set(Calendar.DAY_OF_MONTH, cal.getMinimum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.MONTH, cal.getMinimum(Calendar.MONTH));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        years = new String[years_to_cache];
        // The eleven cached years start at the current year and are fixed when the class loads, so
        // a process running over New Year keeps offering the old year.
        for (int i = 0; i < years_to_cache; i++) {
            years[i] = sdf.format(cal.getTime());
            cal.add(Calendar.YEAR,1);
        }

        // Months 01-12 for month options
        Calendar cal1 = Calendar.getInstance();
        cal1.set(Calendar.DAY_OF_MONTH, cal1.getMinimum(Calendar.DAY_OF_MONTH));
        cal1.set(Calendar.MONTH, cal1.getMinimum(Calendar.MONTH));
        // Month abbreviations follow the default locale, and monthToValue compares against these
        // same strings.
        SimpleDateFormat sdf1 = new SimpleDateFormat ("MMM");
        // Twelve for Gregorian; a thirteenth month would only appear with a lunar calendar.
        int length = cal1.getMaximum(Calendar.MONTH) - cal1.getMinimum(Calendar.MONTH) + 1;
        month_names = new String[length];
        months = new String[length];
        month_numbers = new String[length];
        for (int i = 0; i < length; i++){
            cal1.set(Calendar.MONTH, cal1.getMinimum(Calendar.MONTH) +i);
            // Two-digit numbers, for example i = 0 gives "01" and the expiry label "01-Jan" in the
            // default locale.
            String month_number = (i < 9 ? "0" : "") + Integer.toString(i+1);
            months[i] = sdf1.format(cal1.getTime());
            month_names[i] = month_number + "-" + sdf1.format(cal1.getTime());
            month_numbers[i] = month_number;
        }
    }

    private String html_directory = null;
    private final Hashtable<String,String> html_cache = new Hashtable<String,String>(37);    // Cache for html pages as they are used
    private Hashtable<String,String> static_subs = new Hashtable<String,String>(13);        // Cache of the common used values for substitutions

    private Hashtable<String,String> help_file_mappings = null;
    private boolean servlet_debug_help = false;
    private boolean show_trainer_site_img = false;
    
    /**
     * Reads the html directory from sdi_config and builds the static substitutions.
     *
     * @param sdi_config - Properties
     * @param servlet_debug_help - shows the help file name instead of the help button
     * @param use_trainer_ui - use the trainer default values
     * @param show_trainer_site_img
     * @param use_akamai - build image, jquery and public paths for akamai
     */
    public HTML(Properties sdi_config, boolean servlet_debug_help, boolean use_trainer_ui, boolean show_trainer_site_img, boolean use_akamai) {
        this.servlet_debug_help = servlet_debug_help;
        // Surrounding spaces in the configured path are trimmed before use.
        html_directory = sdi_config.getProperty("html_path","c:\\recinfo\\html").trim();
        this.show_trainer_site_img = show_trainer_site_img;

        constructStaticSubs(sdi_config, null, use_trainer_ui, use_akamai);
    }
    
    public static HTML createInstance(String instance_name,Properties sdi_config, boolean servlet_debug_help, boolean use_trainer_ui, boolean show_trainer_site_img, boolean use_akamai) {
      return new HTML(sdi_config, servlet_debug_help, use_trainer_ui, show_trainer_site_img, use_akamai);
    }

    /** Constructs the frequently used substitutions, from sdi_config when p is null, else the customizable values from p. */
    public final void constructStaticSubs(Properties sdi_config, Parameters p, boolean use_trainer_ui, boolean use_akamai) {
    	// The lock is per class, not per instance, so every HTML instance shares it while
    	// rebuilding.
    	synchronized (ClassSynchronizationManager.syncObject(HTML.class)) {
    		if (p == null) {
    			for (CustomizableHtmlValue custom_val : CustomizableHtmlValue.values()) {
    				if ( use_trainer_ui ) {
    					// Trainer values are read from "<name>_trainer" keys and fall back to the
    					// trainer defaults.
    					static_subs.put(custom_val.name(), sdi_config.getProperty(custom_val.name()+"_trainer",custom_val.default_trainer_value).trim());
    				} else {
    					static_subs.put(custom_val.name(), sdi_config.getProperty(custom_val.name(),custom_val.default_value).trim());
    				}
    			}

    			static_subs.put("home_url",sdi_config.getProperty("home_url","").trim());
    			static_subs.put("home_page",sdi_config.getProperty("home_page","").trim());
    			static_subs.put("public_url",sdi_config.getProperty("public_url","").trim());
    			static_subs.put("html_charset",sdi_config.getProperty("html_charset","").trim());
    			static_subs.put("flex",sdi_config.getProperty("flex","/sdi").trim());
    			String static_files = sdi_config.getProperty("static_files",".").trim();
    			static_subs.put("static_files",static_files);
    			static_subs.put("sounds",sdi_config.getProperty("sounds","/sdi").trim());
    			static_subs.put("applets",sdi_config.getProperty("applets","/sdi").trim());
    			static_subs.put("helpfiles",sdi_config.getProperty("helpfiles","/sdi/Help").trim());
    			static_subs.put("filedata",sdi_config.getProperty("filedata","/filedata").trim());

    			if (use_akamai) {
    				if (sdi_config.getProperty("akamai","").trim().length() > 0) {
    					String akamai = sdi_config.getProperty("akamai", "").trim();
    					static_subs.put("akamai", akamai);
    					// The akamai value must contain "/servlet/"; without it indexOf returns -1
    					// and substring throws.
    					static_subs.put("images", akamai.substring(0, akamai.indexOf("/servlet/")));
    				} else if (sdi_config.getProperty("home_url","").trim().length() > 0 && sdi_config.getProperty("home_url","").trim().lastIndexOf("/servlet") > 0) {
    					String home_url = sdi_config.getProperty("home_url", "").trim();
    					static_subs.put("akamai","//akamai-"+home_url+"/");
    					String baseUrl = sdi_config.getProperty( "base_url" );
    					String akamaiImgPath = null;
    					if( baseUrl != null ) {
    						// When base_url is set, images is appended as read; a missing images
    						// property appends the text "null".
    						akamaiImgPath = home_url.split( "/" + baseUrl )[ 0 ] +  sdi_config.getProperty( "images" );
    					} else {
    						akamaiImgPath = home_url.substring(0, home_url.lastIndexOf("/servlet"));
    					}
    					static_subs.put( "images", "//akamai-" + akamaiImgPath );
    				} else {
    					static_subs.put("akamai","");
    					static_subs.put("images",sdi_config.getProperty("images","/sdi").trim());
    				}
    				initJqueryPathWithAkamai(sdi_config, static_files);
    				initPublicPathWithAkamai(sdi_config, static_files);
    			} else {
    				static_subs.put("akamai","");
    				static_subs.put("images",sdi_config.getProperty("images","/sdi").trim());
    				initJqueryPathWithoutAkamai(sdi_config, static_files);
    				initPublicPathWithoutAkamai(sdi_config, static_files);
    			}

    			static_subs.put("secure_preface",sdi_config.getProperty("secure_preface","").trim());
    			static_subs.put("insecure_preface",sdi_config.getProperty("insecure_preface","").trim());

    			// Stuff that doesn't really go in sdi_config, but it is handy for the page to use it like anything else in sdi_config
    			//  that comes from an HTML file
    			static_subs.put("bodyoptions","marginheight=0 marginwidth=0");
    		} else {
    			// Customizable texts are stored in p substitution
    			for (CustomizableHtmlValue custom_val : CustomizableHtmlValue.values()) {
    				if ( use_trainer_ui ) {
    					// With p given, only the customizable colours are refreshed; paths and
    					// other settings stay as built.
    					static_subs.put(custom_val.name(), p.getString(custom_val.name()+"_trainer",custom_val.default_trainer_value).trim());
    				} else {
    					static_subs.put(custom_val.name(), p.getString(custom_val.name(),custom_val.default_value).trim());
    				}
    			}
    		}
    	}
    }

    public void initPublicPathWithoutAkamai(Properties sdi_config, String static_files) {
        static_subs.put("public_path",sdi_config.getProperty("public_path",static_files + "/public").trim());
        static_subs.put("public_path_no_akamai",sdi_config.getProperty("public_path",static_files + "/public").trim());
    }

    public void initJqueryPathWithoutAkamai(Properties sdi_config, String static_files) {
        static_subs.put("jquery_path",sdi_config.getProperty("jquery_path",static_files + "/jquery").trim());
        static_subs.put("jquery_path_no_akamai",sdi_config.getProperty("jquery_path",static_files + "/jquery").trim());
    }

    public void initJqueryPathWithAkamai(Properties sdi_config, String static_files) {
        if (sdi_config.getProperty("jquery_path","").trim().length() > 0) {
            static_subs.put("jquery_path",sdi_config.getProperty("jquery_path", "").trim());
            static_subs.put("jquery_path_no_akamai",sdi_config.getProperty("jquery_path","").trim());
        } else if (sdi_config.getProperty("home_url","").trim().length() > 0 && sdi_config.getProperty("home_url","").trim().lastIndexOf("/servlet") > 0) {
            String home_url = sdi_config.getProperty("home_url", "").trim();
            static_subs.put("jquery_path","//akamai-"+home_url.substring(0, home_url.lastIndexOf("/servlet"))+"/jquery");
            static_subs.put("jquery_path_no_akamai",sdi_config.getProperty("jquery_path",static_files + "/jquery").trim());
        } else {
            initJqueryPathWithoutAkamai(sdi_config, static_files);
        }
    }

    public void initPublicPathWithAkamai(Properties sdi_config, String static_files) {
        if (sdi_config.getProperty("public_path","").trim().length() > 0) {
            static_subs.put("public_path",sdi_config.getProperty("public_path", "").trim());
            static_subs.put("public_path_no_akamai",sdi_config.getProperty("public_path","").trim());
        } else if (sdi_config.getProperty("home_url","").trim().length() > 0 && sdi_config.getProperty("home_url","").trim().lastIndexOf("/servlet") > 0) {
            String home_url = sdi_config.getProperty("home_url", "").trim();
            static_subs.put("public_path","//akamai-"+home_url.substring(0, home_url.lastIndexOf("/servlet"))+"/public");
            static_subs.put("public_path_no_akamai",sdi_config.getProperty("public_path",static_files + "/public").trim());
        } else {
            initPublicPathWithoutAkamai(sdi_config, static_files);
        }
    }

    /** Merges the non-empty values of new_subs into the static substitutions and clears the html cache. */
    public synchronized void replaceStaticSubs(Hashtable new_subs) {
        // A null value makes toString or length throw; an empty value leaves the existing
        // substitution unchanged.
        Enumeration keys = new_subs.keys();
        while(keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            String new_value = (String)new_subs.get(key);
            if (new_value.length() > 0) {
                static_subs.put(key, new_value);
            }
        }

        // Cached pages hold the old static values, so the cache must be cleared for new values to
        // show.
        html_cache.clear();
    }

    public synchronized Hashtable<String,String> getStaticSubs() {
        return static_subs;
    }

    public synchronized void setStaticSubs(Hashtable<String,String> tbl) {
        // The cache is not cleared here, so pages already cached keep the earlier values.
        static_subs = tbl;
    }

    // Some accessors for common values of special significance.
    public String bodyOptions() { return (String)static_subs.get("bodyoptions");}
    public String imageDirectory() { return (String)static_subs.get("images");}
    public String htmlDirectory() { return html_directory;}
    public String akamaiDirectory() { return (String)static_subs.get("akamai");}

    /** Returns new String with line breaks formatted properly for HTML.  This can be used for display
     *   of text from a database that may contain line breaks that need to end up as <br> in the
     *   HTML display.*/
    public static String displayString(String s) {
        if ((s == null) || (s.length() == 0)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new StringReader(s));
        try {
            String line = null;
            // readLine accepts \n, \r and \r\n, so every kind of line break becomes <br> and a
            // trailing break is dropped.
            while((line = br.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append("<br>");
                }
                sb.append(line);
            }
        } catch (Exception e) {
            AppLogger.error(e);
        } finally {
            try {
                br.close();
            } catch (Exception e) {
                AppLogger.error(e);
            }
        }

        return sb.toString();
    }

    /**
     * Formats a string of digits to be in the format of a US phone number (XXX) XXX-XXXX or with local
     * defined format for phone numbers outside of the United States.
     */
    public static String formatPhone(String phone, boolean is_cell_phone, String mask) {
        if (phone == null || phone.isEmpty()) {
            return "";
        }        

        String calling_code = "";
        String country_code = "";
        
        // A number like "+1US5551234567" is split into calling code "+1", country "US" and the
        // digits after them; a letter in the last position makes substring throw.
        if(phone.charAt(0) == '+'){
        for (int i = 1; i < phone.length(); i++) { 
           if (Character.isLetter(phone.charAt(i))) {  
              calling_code = phone.substring(0, i);
              country_code = phone.substring(i, i + 2);
              phone = phone.substring(i + 2);
              break;
           }
        }
        }
        
        StringBuilder new_phone = new StringBuilder();
        if(calling_code != null && !calling_code.isEmpty())
            new_phone.append(calling_code).append(" ");
        
        if (mask != null) {
            int char_position = 0;
            // Each '#' in the mask takes the next digit of the phone and skips anything else; if
            // none remains the '#' itself is written.
            for (int i=0; i < mask.length();i++) {
                char c = mask.charAt(i);
                if (c == '#') {
                    for (int j = char_position; j < phone.length(); j++) {
                        char p = phone.charAt(j);
                        char_position++;
                        if (Character.isDigit(p)) {
                            c = p;
                            break;
                        }
                    }
                }
                new_phone.append(c);
                // Output stops once every phone character is consumed, so the rest of the mask is
                // dropped.
                if (phone.length() == char_position) {
                    break;
                }
            }
        } else if(country_code.equals("")
                || country_code.equals("US")
                || country_code.equals("CA")) {
            for (int i = 0; i < phone.length(); i++) {
                char c = phone.charAt(i);
                // Any character other than a digit or space returns the text unformatted.
                if (!Character.isDigit(c) && !Character.isSpaceChar(c)) {
                    return new_phone.append(phone).toString();
                }
            }
            // Seven digits or fewer become "555-1234"; three or fewer become "--"; eight or nine
            // digits write nothing at all.
            if(phone.length()<=7) {
            if (phone.length() > 3) {
                new_phone.append(phone.substring(0,3)).append('-').append(phone.substring(3));
            }
            else {
                new_phone.append("--");
            }
            } else if(phone.length() >=10 ) {
                // Ten digits become "(555) 123-4567"; anything more is an extension, for example
                // "5551234567890" gives "(555) 123-4567x890".
                new_phone.append('(').append(phone.substring(0,3)).append(") ").append(phone.substring(3,6)).append('-').append(phone.substring(6,10));
                if (phone.length() > 10) {
                    new_phone.append("x").append(phone.substring(10));
                }
            }
        } else if(country_code.equals("AU")){														  
            for (int i = 0; i < phone.length(); i++) {
                char c = phone.charAt(i);
                if (!Character.isDigit(c) && !Character.isSpaceChar(c)) {
                    return new_phone.append(phone).toString();
                }
            }
            if (is_cell_phone) {
                new_phone.append(phone);
            } else {
                if (phone.length() <= 8) {
                    if (phone.length() > 4) {
                        new_phone.append(phone.substring(0,4)).append("-").append(phone.substring(4));
                    }
                    else {
                        new_phone.append("--");
                    }
                } else if(phone.length() >= 10 ) {
                    // A leading zero trunk digit is dropped from the area code, so "0298765432"
                    // gives "(2) 9876-5432".
                    new_phone.append('(').append(phone.charAt(0) == '0' ? phone.substring(1,2) : phone.substring(0,2)).append(") ").append(phone.substring(2,6)).append('-').append(phone.substring(6,10));
                    if (phone.length() > 10) {
                        new_phone.append("x").append(phone.substring(10));
                    }
                }
            }
        } else if(country_code.equals("NZ")){
            if(phone.startsWith("-"))
                phone = phone.substring(1);
            if(phone.endsWith("-"))
                phone = phone.substring(0, phone.length()-1);
            List<String> arrPhoneParts = Arrays.asList(phone.split("-"));
            
            if(arrPhoneParts.size()<2) { // No "-"?
                
                for (int i = 0; i < phone.length(); i++) {
                char c = phone.charAt(i);
                if (!Character.isDigit(c) && !Character.isSpaceChar(c)) {
                    return new_phone.append(phone).toString();
                }
            }
                
                if (is_cell_phone) {
                    //(+64) 21-123-123  (021-123-123)
                    String cellAreaCode = phone.substring(0, 2);
                    String cellphoneNumber = phone.substring(2);
                    new_phone.append("(" + cellAreaCode + ") " + cellphoneNumber);
                } else { 
                    //(+64) 3-455-123  (03-455-123)
                    if(phone.length() <= 7) {
                        if(phone.length()> 3) {
                            new_phone.append(phone.substring(0,3)).append("-").append(phone.substring(3));
                        }
                        else {
                            new_phone.append("--");
                        }
                    } else if(phone.length() >= 9 ) {
                        // Eight-digit landlines write nothing; nine or more become area code plus
                        // seven digits, for example "034551234" gives "(3) 4551234".
                        new_phone.append('(').append(phone.charAt(0) == '0' ? phone.substring(1,2) : phone.substring(0,2)).append(") ").append(phone.substring(2,9));
                        if (phone.length() > 9) {
                            new_phone.append("x").append(phone.substring(9));
                        }
                    }
                }
            } else {
                String area = arrPhoneParts.get(0);
                String digits = arrPhoneParts.size()<2?"":arrPhoneParts.get(1);
                String ext = arrPhoneParts.size()<3?"":arrPhoneParts.get(2);
                if(is_cell_phone){
                    //(+64) 21-123-123  (021-123-123)
                    new_phone.append(area + " " + digits + ext);
    } else {
                    //(+64) 3-455-123  (03-455-123)
                    new_phone.append("(" + area + ")" + " " + digits);
    if(!ext.equalsIgnoreCase("")) {
                        new_phone.append("x" + ext);
        }
                }
        } 
        } else {
            // Other countries keep their digits and turn every dash into 'x'.
            new_phone.append(phone.replace("-", "x"));
        } 
        return new_phone.toString();
    }

    public static String formatPhone(String phone) {
        return formatPhone(phone, false, null);
    }

    public static String formatPhone(String phone, boolean is_cell_phone) {
        return formatPhone(phone, is_cell_phone, null);
    }
    
    public static String formatExportPhone(String whole_phone, boolean international_phone_number) { 
        if (whole_phone == null || whole_phone.isEmpty()) { 
            return null; 
        } 
         
        String calling_code = ""; 
        String phone = whole_phone; 
         
        if(whole_phone.startsWith("+")){ 
            for (int i = 1; i < whole_phone.length(); i++) {  
               if (Character.isLetter(whole_phone.charAt(i))) {   
                  calling_code = whole_phone.substring(0, i); 
                  // Like formatPhone, the two letters after the calling code are taken as a
                  // country code and skipped.
                  phone = whole_phone.substring(i+2); 
                  break; 
               } 
            } 
        } 
        
        
        // Only +64 numbers keep their inner dashes, with a leading or trailing dash trimmed; every
        // other number loses all dashes.
        if(!Lists.newArrayList("+64").contains(calling_code)){	//for phone number of many other countries include U.S., we should use 10 digits string.
        	phone = phone.replaceAll("-", "");
        }else if(phone.startsWith("-") || phone.endsWith("-")){
        	if(phone.startsWith("-")){
        	    phone = phone.substring(1);
        	}
        	if(phone.endsWith("-")){
        		 phone = phone.substring(0, phone.length()-1);
        	}
        }
         
        // The leading apostrophe keeps spreadsheet tools from reading "+64 ..." as a formula or a
        // number.
        return (international_phone_number && !calling_code.isEmpty() ? ("'" + calling_code + " ") : "") + phone; 
    } 

    /** Returns the html for alias with static substitutions performed, appending .html to alias if no name extension
     *  was provided.  Results are cached by name. */
    public String get(String alias) throws ServletException {
        return get(alias,null,true);
    }
    
    /** Does not perform any substitutions. */
    public String getRaw(String alias) throws ServletException {
        return get(alias,null,false);
    }

    public String get(String alias, String help_file) throws ServletException {
        return get(alias, help_file, true);
    }

    private String get(String alias, String help_file, boolean substitute) throws ServletException {
        if (alias == null) {
            throw new ServletException("The name of the file to cache is null.");
        }

        // An alias with no dot after the first character gets ".html" appended, so "Login" and
        // "Login.html" share one cache entry; an alias whose only dot is at index 0 still gets the
        // suffix.
        alias = alias.indexOf('.') > 0 ? alias : alias + ".html";       // Calling code supplies name+".html", but could be name
        String cache_name = null;
        if (help_file == null) {
            cache_name = alias;
        } else {
            // The help file name is part of the cache key, so the same page loaded with different
            // help files is cached separately.
            cache_name = alias + "_" + help_file;
            help_file = "RptHelp_" + help_file;
        }
        // the raw form has its own cache entry
        if (!substitute) {
            cache_name += "_raw";
        }
        // An unlocked read for the common hit case; the lookup is repeated under the lock below
        // before loading.
        String html = html_cache.get(cache_name);
        if (html != null) {
            if (TraceDebug.isEnabled()) {
                TraceDebug.addFileName(cache_name);
            }
            return html;
        }

        // Check again with exclusive access to insure this alias is only loaded once
        synchronized(html_cache) {
            // A second check under the lock so that two threads missing together load and store
            // the page only once.
            html = html_cache.get(cache_name);
            if (html != null) {
                if (TraceDebug.isEnabled()) {
                    TraceDebug.addFileName(cache_name);
                }
                return html;
            }

            // Search for the html in the source html directory
            if (html == null) {
                html = find(alias,help_file,null,substitute);
            }

            if (html == null) {
                throw new ServletException("HTML "+alias+" not found");
            }
            if (TraceDebug.isEnabled()) {
                TraceDebug.addFileName(cache_name);
            }

            // A page that is not found is never cached, so every later request for it searches the
            // disk again and throws again.
            html_cache.put(cache_name,html);
            return html;
        }
    }

    /** Scans for an html with html_name, and loads the file, passing it to staticSubstitutions. */
    private String find(String html_name,String help_file_name,Hashtable<String,String> htx_params, boolean substitute) {
        // When help_file_name is null it becomes "page_" plus the file name, for example
        // "page_Login.html", which getHelpContextID strips back to "Login.html".
        String html = lookupFile(html_name);
        if( help_file_name == null) {
          help_file_name = "page_" + html_name;
        }
        return substitute ? staticSubstitutions(html, help_file_name, htx_params) : html;
    }

    /**
     * Replaces ^token^ markers in html with static substitutions, htx parameters or the contents of token.htx,
     * and processes ^if(...)^, ^elseif^ and ^endif^ markers.
     */
    public String staticSubstitutions(String html, String help_file_name, Hashtable<String, String> htx_params) {
        if (html == null) {
            return null;
        }

        int i = html.indexOf('^');

        // Common case of nothing to substitute
        if (i == -1) {
            return html;
        }

        // Loop through the tokens and perform the substitution.
        // Value is already ready in static_subs, or is a customer-specific like pageName or helpName

        ArrayList<HoldIf> if_stack = new ArrayList<>();
        boolean processing_if = false;                         // True if an if block was entered
        boolean include = true;                                // False for exclusion, else inclusion
        // StringTokenizer drops empty tokens, so the first token is a marker only when the text
        // starts with '^'; after that, text and markers alternate.
        boolean lookup_token = i == 0;
        StringBuilder results = new StringBuilder();
        // Two adjacent '^' make no empty token, so "^^" cannot produce a literal; ^circumflex^ is
        // the only way to output one.
        StringTokenizer t = new StringTokenizer(html, "^");

        while (t.hasMoreTokens()) {
            String token = t.nextToken();
            if (lookup_token) {

                boolean no_parameters = true;   // True if no parameters in token. Used if HTX reused and unused param settings left from previous usage (see below)

                // Only do parameter processing if it isn't an if token
                if (!token.startsWith("if(") && token.endsWith(")")) {
                    int start = token.indexOf('(');
                    // A '(' at index 0 is not taken as a parameter list, and the whole token is
                    // then looked up as a name.
                    if (start > 0) {
                        String p_string = token.substring(start + 1, token.length() - 1);   // Excludes start/end parenthesis
                        token = token.substring(0, start);

                        // This map is created here and passed by reference into the nested find,
                        // so parameters parsed for one htx stay visible to later markers on the
                        // same page.
                        if (htx_params == null) {
                            // If an htx is first called with parameters, htx_params will be null since it hasn't been built yet
                            htx_params = new Hashtable<String, String>();
                        }
                        parseParams(htx_params, p_string, token);
                        no_parameters = false;
                    }
                }

                String sub = null;

                // Special case ^circumflex^ to display a literal circumflex character.
                if (token.equals("circumflex")) {
                    sub = "^";
                } else {
                    // Static substitutions win over htx parameters with the same name.
                    sub = (String) static_subs.get(token);

                    // If not in the StaticSubs then substitute it with params
                    if (sub == null) {

                        // If not in the static substitutions then try the passed in htx parameters
                        if (htx_params != null) {
                            sub = (String) htx_params.get(token);
                        }

                        // If not in the passed in htx parameters then do special processing if made up name
                        if (sub == null) {
                            // Make up some replacements
                            if (token.equals("PageHelpButton")) {
                                // If debug then just show the name and it can use that to lookup an html file
                                if (servlet_debug_help) {
                                    sub = help_file_name;
                                } else {
                                    // Use the name as the ID and find the local directory version of that HTX
                                    if (getHelpContextID(help_file_name) != null) {
                                        // The help button is produced only when the mapping file
                                        // has an entry for this page; otherwise sub stays null and
                                        // the marker prints nothing.
                                        sub = find(token + ".htx", help_file_name, htx_params, true);
                                    }
                                }
                            } else if (token.equals("PageHelpContextID")) {
                                if (help_file_name != null) {
                                    sub = getHelpContextID(help_file_name);
                                }
                            } else if (token.equals("PageName")) {
                                if (help_file_name != null && help_file_name.toLowerCase().indexOf(".html") > 0) {
                                    // Strips the first five characters and the last five
                                    // (".html"), for example "page_Login.html" gives "Login"; the
                                    // result is only right when the name starts with a
                                    // five-character prefix and ends in ".html".
                                    sub = help_file_name.substring(5, help_file_name.length() - 5);
                                }
                            } else {
                                // User defined text replacement, load the text, substitute and return it.
                                if (htx_params != null && no_parameters) {
                                    // If the HTX is reused, unused param settings from previous usage must be removed
                                    int p_number = 1;
                                    // Deletes p1, p2 and so on only while they are consecutive; a
                                    // gap stops the cleanup and later numbers stay.
                                    while (htx_params.get(token + ".p" + p_number) != null) {
                                        htx_params.remove(token + ".p" + p_number);
                                        p_number++;
                                    }
                                }

                                // Any unknown name is read as name.htx with substitutions applied;
                                // a missing file gives null, and the marker then falls through to
                                // the if, endif and elseif tests below.
                                sub = find(token + ".htx", help_file_name, htx_params, true);
                            }
                        }
                    }
                }

                // A found value is appended without further scanning, so '^' markers inside it are
                // not expanded again at this level.
                if (sub != null) {
                    if (include) {
                        results.append(sub);
                    }
                } else if (token.startsWith("if(") && token.endsWith(")")) {
                    // Process an if

                    // The way this works, if we have
                    // return F
                    // ^if( something )^
                    // Dear ^FirstName^,
                    // ^endif^
                    // The final result is
                    // return F
                    // Dear John,

                    HoldIf.pushIf(if_stack, processing_if, include);

                    // Inside an excluded block nested ifs stay excluded; the state pushed just
                    // before is restored at the matching endif.
                    if (!processing_if || include) {
                        // Not previously in an excluded if block, so
                        // include will be whatever value it is in this if statement
                        processing_if = true;
                        boolean not = token.startsWith("if(!");
                        int begin_index = not ? 4 : 3;
                        String test_variable_name = token.substring(begin_index, token.length() - 1);
                        // A condition is true only when the htx parameter is a non-empty String;
                        // static substitutions are not consulted.
                        Object b = htx_params == null ? null : htx_params.get(test_variable_name);
                        include = b != null && b instanceof String && ((String) b).length() > 0;
                        if (not) {
                            include = !include;
                        }
                    }
                } else if (token.equals("endif")) {
                    // Process an endif - restore what the if statement was processing and what for include
                    HoldIf h = HoldIf.popIf(if_stack);
                    processing_if = h.processing_if;
                    include = h.include;
                } else if (token.equals("elseif")) {
                    // elseif flips inclusion only when the enclosing state was included, so an
                    // else branch inside an excluded block stays excluded.
                    HoldIf h = HoldIf.tos(if_stack);
                    if (h.include) {
                        include = !include;
                    }
                }
            } else {
                // Just literal text - put it in the output buffer if not excluded
                if (include) {
                    results.append(token);
                }
            }
            // Markers and literal text alternate strictly, so one unmatched '^' shifts every later
            // token into the other role.
            lookup_token = !lookup_token;
        }

        return results.toString();
    }

    /**
     * Parses the parameter string of an htx call and adds the values to htx_params with
     * keys of the form htx_name.p1, htx_name.p2 etc. Previous parameters of htx_name are removed first.
     *
     * Parameter values are double-quoted and separated by commas. A double quote within a value
     * must be preceded with a backslash (\). An empty position before a comma gives an empty value.
     * Parsing stops at the first character that is neither a comma nor a double quote.
     */
    private static void parseParams(Hashtable<String, String> htx_params, String p_string, String htx_name) {

        // Clear out any parameters resulting from previous calls
        int p_number = 1;
        // Parameters from an earlier call of the same htx are removed first, so a shorter list
        // does not leave old values behind; removal stops at the first missing number.
        while (htx_params.get(htx_name + ".p" + p_number) != null) {
            htx_params.remove(htx_name + ".p" + p_number);
            p_number += 1;
        }

        p_number = 1;
        while (true) {
            int index = nextChar(p_string);
            if (index < 0) {
                return;
            }
            if (p_string.charAt(index) == ',') {
                // An empty position before a comma still uses a number, so ( ,"b") sets p1 to ""
                // and p2 to "b".
                htx_params.put( htx_name + ".p" + p_number++ , "" );
                p_string = p_string.substring(index + 1);
            } else if (p_string.charAt(index) == '"') {
                p_string = p_string.substring(index + 1);
                index = findClosingQuote(p_string);
                if (index < 0) {
                    return;         // No closing quote found.
                }

                // Only the two-character sequence \" is turned into a quote; other backslashes are
                // kept as written.
                CharSequence search_seq = "\\\"".subSequence(0, 2);
                CharSequence replace_seq = "\"".subSequence(0, 1);
                String param = p_string.substring(0, index).replace(search_seq, replace_seq);
                htx_params.put( htx_name + ".p" + p_number++ , param);
                p_string = p_string.substring(index + 1);
                // After a closing quote only spaces and a comma may follow; anything else ends
                // parsing and drops the rest of the list.
                index = nextChar(p_string, ',');
                if (index < 0) {
                    return;
                }
                p_string = p_string.substring(index + 1);
            } else {
                // Unquoted values are not accepted; the first one stops parsing and keeps the
                // values already read.
                return;     // Did not find expected comma or quote char
            }
        }
    }

    /** Returns index of next non-space character, or -1 if not found */
    private static int nextChar(String p_string) {
        for (int i = 0; i < p_string.length(); i += 1) {
            char c = p_string.charAt(i);
            if (!Character.isSpaceChar(c) ) {
                return i;
            }
        }
        return -1;
    }

    /** Scans character by character for next required character and returns index. Spaces before the character are ok.
     *   Returns -1 if character not found, or if non-space character occurs instead. */
    private static int nextChar(String p_string, char findc) {
        for (int i = 0; i < p_string.length(); i += 1) {
            char c = p_string.charAt(i);
            if (c == findc) {
                return i;
            }
            if (!Character.isSpaceChar(c)) {
                return -1;
            }
        }
        return -1;
    }

    /** Used by parseParams to find next double-quote that is at the end of an expression or is last non-space character before a delimiting comma.
     *  Embedded double-quotes (\") before end-of-expression or comma are ignored.
     *  Returns index of last double-quote character, otherwise -1 if not found */
    private static int findClosingQuote(String p_string) {
        // A quote counts as closing only when it is the last character or when only spaces and
        // then a comma follow, so "a"b" gives the value a"b.
        for (int i = 0; i < p_string.length(); i += 1) {
            char c = p_string.charAt(i);
            switch (c) {
            case '\\':
                // If escape escapes a quote, skip over quote, otherwise ignore escape
                if (i < p_string.length()-1 && p_string.charAt(i+1) == '"') {
                    // Skipping the escaped quote keeps it from being read as the closing quote
                    // even when a comma follows it.
                    i += 1; // Skip over escaped quote
                }
                break;
            case '"':
                if (i == p_string.length()-1) {
                    return i;
                }
                // The lookahead builds a substring for every quote, which costs quadratic time on
                // very long parameter strings.
                if (nextChar(p_string.substring(i+1), ',') >= 0) {
                    return i;
                }
                break;
            }
        }
        return -1;
    }

    public String getHelpContextID(String help_file_name) {
        String map_ID = null;
        if (help_file_name != null && help_file_name.length() > 0) {
            // The mapping file is read once per instance and kept even when empty or missing, so
            // edits to it need a new instance.
            if (help_file_mappings == null) {
                help_file_mappings = new Hashtable<String,String>();
                String txt = lookupFile(help_mapping_file_name);
                if ( txt != null ) {
                    // The file is split on " |" plus the platform line separator, and the pieces
                    // are read as alternating name and context ID; an odd last piece is ignored.
                    String[] mappings = txt.split(HELP_MAPPING_FILE_LINE_SEPARATOR);
                    for ( int i = 0 ; i < mappings.length-1 ; i+=2 ) {
                        help_file_mappings.put(mappings[i],mappings[i+1]);
                    }
                }
            }

            if (help_file_mappings.size() > 0) {
                if (help_file_name.startsWith("page_")) {
                    // The "page_" prefix added in find is removed so keys in the mapping file are
                    // plain file names.
                    help_file_name = help_file_name.substring(5);
                }
                if (help_file_mappings.containsKey(help_file_name)) {
                    map_ID = help_file_mappings.get(help_file_name).toString();
                }
            }
        }

        return map_ID;
    }
    
    public static final String help_mapping_file_name = "RoboHelpMappings.txt";

    /** Reads a named file from the html directory and returns the contents as a String. */
    private String lookupFile(String html_name) {
          return lookupFile(html_name,true);
    }
    
    public String lookupFile(String html_name, boolean skipBlankLine) {
        String html = null;

        // Avoid any path traversal attack
        if (isPathTraversalAttack(html_directory, html_name)) {
            return null;
        }
        
        File file = new File(html_directory,html_name);
        FileInputStream input = null;
        BufferedReader br = null;
        // Create input streams to read the file, and a buffered reader to read in one line at a
        // time. If skipBlankLine, trim white space from beginning and end of line and omit blank lines

        try {
            long length = file.length();
            // An empty or missing file gives length 0 and is treated as not found, which moves the
            // search on to the archive.
            if (length > 0) {
                input = new FileInputStream(file);
                // The platform default charset is used to decode the file.
                InputStreamReader isr = new InputStreamReader(input);
                br = new BufferedReader(isr);
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                String line = null;
                while((line = br.readLine()) != null) {
                    if (skipBlankLine) {
                        // With skipBlankLine every line is trimmed and blank lines are dropped, so
                        // whitespace inside pre blocks or scripts is lost; every kept line ends
                        // with the platform line separator.
                        line = line.trim();
                        if (line.length() == 0) {
                            continue;
                        }
                    }
                    pw.println(line);
                }
                pw.flush();
                sw.flush();
                html = sw.getBuffer().toString();
            }
        } catch (Exception e) {
            AppLogger.error(e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                AppLogger.error(e);
            }
        }

        // If html was not found in the directory, then look in ActiveNetServlet.war or Html.zip in the directory
        if (html == null) {
            // ActiveNetServlet.war is preferred, and Html.zip is tried only when the war is
            // missing.
            file = new File(html_directory,"ActiveNetServlet.war");
            if (!file.exists()) {
                file = new File(html_directory,"Html.zip");
                if (!file.exists()) {
                    file = null;
                }
            }
            if (file != null) {
                ZipFile zf = null;
                try {
                    zf = new ZipFile(file);
                    // The archive entry is looked up by the same name, so names with
                    // subdirectories must use the archive's '/' separator.
                    ZipEntry ze = zf.getEntry(html_name);
                    if (ze != null && ze.getSize() > 0) {
                        InputStream is = zf.getInputStream(ze);

                        // The declared entry size sets the buffer size; an entry over
                        // Integer.MAX_VALUE bytes would overflow this cast.
                        int count = (int)ze.getSize();
                        int off = 0;
                        byte[] b = new byte[count];
                        int count_read = 0;
                        // read may return fewer bytes than asked, so this loops until the declared
                        // size is filled or the stream ends.
                        while(count > 0 && (count_read = is.read(b,off,count)) != -1) {
                            off += count_read;
                            count -= count_read;
                        }
                        // Archive content is decoded with the platform default charset and, unlike
                        // files read from the directory, keeps its blank lines and original line
                        // endings.
                        html = new String(b);
                    }
                } catch (Exception e) {
                    AppLogger.error(e);
                } finally {
                    try {
                        if (zf != null) {
                            zf.close();
                        }
                    } catch (IOException e) {
                        AppLogger.error(e);
                    }
                }
             }
         }

         return html;
    }

    /**
     * Returns true only for names that contain ".." or the platform separator and resolve outside
     * the html directory.
     */
    protected static boolean isPathTraversalAttack(String html_directory, String html_name) {
        if( org.apache.commons.lang.StringUtils.contains(html_name, "..")
                || org.apache.commons.lang.StringUtils.contains(html_name, File.separator)) {
            try {
                // When the canonical path cannot be worked out the name is allowed.
                if( new File(html_directory, html_name).getCanonicalPath().
                      startsWith(new File(html_directory).getCanonicalPath())) {
                  return false;
                }
                AppLogger.warn(html_name + " is path traversal attack");
                return true;
              } catch( IOException e ) {
                // An IOException lets the name through, and the normal read then fails or succeeds
                // on its own.
                return false;
              }              
        } else {
          return false;
        }    
    }

    /**
     * Get the html response with the regular use of cache.
     */
    public void respond(Parameters p,HttpServletResponse res,String html_alias) throws ServletException {
          respond(p, res, html_alias, true);
    }

    /**
     * Get the html response.
     */
    public void respond(Parameters p,HttpServletResponse res,String html_alias, boolean cache) throws ServletException {
          

          respond(p, res, html_alias, cache, null);
    }

    /** Main function for objects that respond to customer activities.
        @param Parameters p                 Custom parameters from the HTML form or from database queries and activities
        @param HttpServletResponse res      Response output stream
        @param String html_alias            Name of the html file to place results on the output stream
        @param boolean cache                False to send no-cache headers with the page
        @param String help_file_name        Name of the help file for this page
    */
    public void respond(Parameters p,HttpServletResponse res,String html_alias,boolean cache,String help_file_name) throws ServletException {
        // Only page aliases listed in PublicPages get a "category" parameter, using the
        // CONFIRMATION to SEARCH values 1 to 5 defined below.
        PublicPages pp = PublicPages.forName(html_alias);
        if (pp != null) {
            p.put("category", pp.category());
        }

        // Org settings come from LibOrgContext through StaticInvokerHelper; the intersection cast
        // makes the method reference Serializable as well.
        LibOrgContext orgContext = (LibOrgContext)StaticInvokerHelper.call((NoneParameterFunction & Serializable) LibOrgContext::getOrgContext);
        String auiTealiumUrl = orgContext.getAuiTealiumUrl();
        if (org.apache.commons.lang.StringUtils.isNotBlank(auiTealiumUrl)) {
            p.put("enable_aui_tealium", true);
            p.put("aui_tealium_url", auiTealiumUrl);
        }
        
        p.put("toggle_for_jquery_3_7", orgContext.getToggleForJquery37());

        p.put("show_trainer_site_img", show_trainer_site_img);
        // Static '^' substitution happens once and is cached by get; per-request '`' and '~'
        // substitution runs on every response.
        String html = stringSubstitute(get(html_alias,help_file_name),p,res);
        // File ids are encrypted here and again in send; a second pass finds nothing because the
        // ids are no longer digit runs.
        html = encryptUploadedFileId(html);
        html = encryptResourceId(html);
        send(html,res,cache);
    }

    /** Main function for objects that respond to requests when the response is in xml format and in text form.
        @param Parameters p                 Custom parameters from the HTML form or from database queries and activities
        @param HttpServletResponse res      Response output stream
        @param String html_alias            Name of the file to place results on the output stream
    */
    public void respondXML(Parameters p,HttpServletResponse res,String html_alias) throws ServletException {
        String html = stringSubstitute(get(html_alias),p,res);
        respondXML( html , res);
    }
    
    /** Writes xml to the response with no-cache headers.
    @param String xml                   The xml to write
    @param HttpServletResponse res      Response output stream
*/
    public static void respondXML( String xml , HttpServletResponse res ) {
        res.setContentType("text/xml");
        res.setHeader("Cache-Control","no-cache,no-store");                       // HTTP 1.1.
        res.setHeader("Pragma", "no-cache");                                     // HTTP 1.0.
        res.setHeader("Expires", "0");                                           // Already expired
        try {
            PrintWriter pw = res.getWriter();
            pw.print(xml);
            pw.flush();
        } catch (Exception e) {
            if( "org.eclipse.jetty.io.EofException".equals( e.getMessage() ) && e.getClass().getName().equals( "org.eclipse.jetty.io.RuntimeIOException" ) ) {
                AppLogger.debug( "Client closed connection" , e );
            } else {
                AppLogger.error("Some other exception" , e );
            }
        }
    }
    
    /** Main function for objects that respond to customer activities when the response is in json format and in text form.
     */
    public static void respondJSON( String json , HttpServletResponse res ) {
        res.setContentType("text/json");
        res.setHeader("Cache-Control","no-cache,no-store");                       // HTTP 1.1.
        res.setHeader("Pragma", "no-cache");                                     // HTTP 1.0.
        res.setHeader("Expires", "0");                                           // Already expired
        try {
            PrintWriter pw = res.getWriter();
            pw.print(json);
            pw.flush();
        } catch (Exception e) {
            if( "org.eclipse.jetty.io.EofException".equals( e.getMessage() ) && e.getClass().getName().equals( "org.eclipse.jetty.io.RuntimeIOException" ) ) {
                AppLogger.debug( "Client closed connection" , e );
            } else {
                AppLogger.error("Some other exception" , e );
            }
        }
    }

    /** Main function for objects that respond to customer activities when the response is in text form.
        @param Parameters p                 Custom parameters from the HTML form or from database queries and activities
        @param HttpServletResponse res      Response output stream
        @param String html_alias            Name of the .jsp file to forward results to for display.
    */
    public void respondJsp(Parameters p,HttpServletResponse res,String html_alias) throws ServletException {
        PublicPages pp = PublicPages.forName(html_alias);
        if (pp != null) {
            p.put("category", pp.category());
        }

        p.put("show_trainer_site_img", show_trainer_site_img);
        // Forwarding needs the request held in LibGlobals for this thread; without it nothing is
        // written to the response.
        HttpServletRequest request = LibGlobals.httpRequest.get();
        if (request != null) {
            request.setAttribute("p",p);
            request.setAttribute("if", new IfP(p));
            // page_name is set after p is stored as a request attribute, and the JSP still sees it
            // because the same object is shared.
            p.put("page_name", html_alias);
            try {
                request.getRequestDispatcher(html_alias + ".jsp").forward(request,res);
            } catch (IOException ex) {
                throw new ServletException(ex);
            }
        }
    }

    public static void sendJsonError(String error_text, HttpServletResponse res) throws IOException {
        Parameters x = new Parameters();
        x.put("error", error_text);
        respondJSON( JsonUtil.writeValueAsString(x), res);
    }

    /** Writes prepared. stringSubstitute-processed html to the response.
     *
     *   @param String html              Contains the processed html
     *   @param HttpServletResponse res  The output stream
     *   @param boolean cache            False to include "no-cache,no-store", else no cache header so back button works
     */
    public void send(String html,HttpServletResponse res,boolean cache) throws ServletException {
        send(html,res,cache,false);
    }

    public void send(String html,HttpServletResponse res,boolean cache, boolean noXFrameOptions) throws ServletException {
        send(html,res,"text/html",cache,noXFrameOptions);
    }

    public void send(String html,HttpServletResponse res,String contentType,boolean cache) throws ServletException {
        send(html,res,contentType,cache,false);
    }

    public void send(String html,HttpServletResponse res,String contentType,boolean cache, boolean noXFrameOptions) throws ServletException {
        res.setContentType(contentType);
        if (!cache) {
            res.setHeader("Cache-Control","no-cache,no-store");                          // HTTP 1.1.
            res.setHeader("Pragma", "no-cache");                                         // HTTP 1.0.
            res.setHeader("Expires", "0");                                               // Already expired
        }

        // SAMEORIGIN is sent by default; callers have to ask explicitly to allow framing from
        // other origins.
        if(!noXFrameOptions) {
            res.setHeader("X-Frame-Options","SAMEORIGIN");
        }

        try {
            PrintWriter pw = res.getWriter();
            
            String csrfToken = null;
            if( null != LibGlobals.parameters.get() ) {
              csrfToken = LibGlobals.parameters.get().getString( HTML.SERVER_CSRF_TOKEN);
            }
          
            // The CSRF input is added only when the current thread's parameters hold a non-blank
            // server token.
            if( org.apache.commons.lang.StringUtils.isNotBlank(csrfToken) ) {
              html = processCSRFForm(html, csrfToken);
            }

            pw.print(encryptUploadedFileId(html));
            pw.flush();
        } catch (Exception e) {
          if( "org.eclipse.jetty.io.EofException".equals( e.getMessage() ) && e.getClass().getName().equals( "org.eclipse.jetty.io.RuntimeIOException" ) ) {
            AppLogger.debug( "Client closed connection" , e );
          } else {
            AppLogger.error("Some other exception" , e );
          }
        }
    }

    /** Inserts a hidden csrf token input at the start of each form that begins with an action attribute. */
    private static String processCSRFForm(String html, String csrfToken) {


          try {
            boolean needChange = false;
            String inputContext = String.format( SCRF_INPUT_TEMPLATE, csrfToken );
            // The html is parsed as text, so no charset comes between.
            Source source = new Source(new StringReader(html));
            List<Element> allElements = source.getAllElements("form");
            OutputDocument outputDocument = new OutputDocument(source);
            for( Element element : allElements ) {

              // Only forms whose tag text starts exactly with "<form action" get the token; forms
              // with other first attributes, other spacing or upper case are skipped.
              if( element.toString().startsWith( "<form action" ) ) {
                needChange = true;
                // The hidden input is placed right after the opening form tag.
                outputDocument.insert( element.getContent().getBegin(), inputContext );
              }
            }
            // The original string is returned when nothing matched, so pages with no matching form
            // come back unchanged.
            return needChange ? outputDocument.toString() : html;
          } catch( IOException e ) {
            return html;
          }

        }

    /** Sends the http error code to the client */
    public static void sendHttpError(HttpServletResponse res, int http_servlet_code) throws IOException {
        sendHttpError(res, http_servlet_code,null,false,true);
    }

    /** Sends the http error code with a message to the client */
    public static void sendHttpError(HttpServletResponse res, int http_servlet_code, String message) throws IOException {
        sendHttpError(res, http_servlet_code,message,false,true);
    }

    /** Sends the http error code with a message to the client and marks the request as having invalid html */
    public static void sendHttpError(HttpServletRequest req, HttpServletResponse res, int http_servlet_code, String message) throws IOException {
        sendHttpError(req, res, http_servlet_code,message,false,true,true);
    }

    public static void sendHttpError(HttpServletResponse res, int http_servlet_code, String message, boolean warn_only) throws IOException {
        sendHttpError(res, http_servlet_code, message, warn_only, true);
    }

    public static void sendHttpError(HttpServletResponse res, int http_servlet_code, String message, boolean warn_only, boolean log_error) throws IOException {
        sendHttpError(null, res, http_servlet_code, message, warn_only, log_error);
    }

    /** Sends the http error code to the client.  Caution should be used that sensitive information
     *   is not included in message. */
    public static void sendHttpError(HttpServletRequest req, HttpServletResponse res, int http_servlet_code, String message, boolean warn_only, boolean log_error) throws IOException {
        sendHttpError(req, res, http_servlet_code, message, warn_only, log_error, false);
    }

    public static final String ERROR_EXCEPTION = "DrateFen.Tools.HTML.ERROR_EXCEPTION";
    public static final String INVALID_HTML_TAG = "DrateFen.Tools.HTML.INVALID_HTML_TAG";

    public static void sendHttpError(HttpServletRequest req, HttpServletResponse res, int http_servlet_code, String message, boolean warn_only, boolean log_error, boolean invalid_html) throws IOException {
        if (log_error) {
            if (warn_only) {
                AppLogger.warn("Sending Http error code " + http_servlet_code + " to client: " + (message != null ? message : ""));
            } else {
                AppLogger.error("Sending Http error code " + http_servlet_code + " to client: " + (message != null ? message : ""));
            }
        }

        // With no request given, the thread's current request is marked so later handling can see
        // that an error was sent.
        HttpServletRequest currentReq = req == null ? LibGlobals.httpRequest.get() : req;
        if (currentReq != null) {
            currentReq.setAttribute(ERROR_EXCEPTION, true);
            currentReq.setAttribute(INVALID_HTML_TAG, invalid_html);
        }

        if (message == null) {
            res.sendError(http_servlet_code);
        } else {
            res.sendError(http_servlet_code,message);
        }
    }

    public static final int CONFIRMATION = 1;
    public static final int LISTINGS = 2;
    public static final int OTHER = 3;
    public static final int REGISTRATION = 4;
    public static final int SEARCH = 5;

    /** Generates a series of options with a defaulted value for a 12-month bounded dropdown for month names */
    public static StringBuilder monthOptions(int current_month) {
        if (current_month >= 1 && current_month <= 12) {
            // Maps 1 to 12 onto the short month names, so 3 selects the third name; anything else
            // gives no selection and adds a blank "Month" choice.
            return monthOptions(months[current_month-1]);
        } else {
            return monthOptions("");
        }
    }

    /** Generates a series of options with a defaulted value for a 12-month bounded dropdown for month names */
    public static StringBuilder monthOptions(String current_month) {
        StringBuilder options = new StringBuilder();
        // Throws NullPointerException when current_month is null.
        if (current_month.length() == 0) {
            options.append("<option value=\"\">Month");
        }

        for(int i = 0; i < months.length; i++) {
            options.append("<option value=\"").append(months[i]).append("\"");
            if (months[i].equals(current_month)) {
                options.append(" selected");
            }
            options.append(">").append(months[i]);
        }

        return options;
    }

    /** Generates a series of options with a defaulted value for a 12-month bounded dropdown for month names */
    public static StringBuilder expiryMonthOptions(String current_month) {
        StringBuilder options = new StringBuilder();

        options.append("<option value=\"\">Month");
        for(int i = 0; i < month_names.length; i++) {
            options.append("<option value=\"").append(month_numbers[i]).append("\"");
            if (month_numbers[i].equals(current_month)) {
                options.append(" selected");
            }
            options.append(">").append(month_names[i]);
        }

        return options;
    }

    /** Generates month options for each month staring from the current month given the current date.
     */
    public static StringBuilder monthSelectOptions(Date d, boolean future_only) {
        Calendar c = Calendar.getInstance();
        Calendar now = (Calendar)c.clone();
        if (d != null) {
            c.setTime(d);
        }
        // Calendar months start at 0, so the option values here are 0 to 11, unlike the 1 to 12
        // strings in expiryMonthOptions.
        int cm = c.get(Calendar.MONTH);
        int cy = c.get(Calendar.YEAR);

        int start_month = 0;
        if (future_only) {
            // With future_only, earlier months are left out only in the current year; a date in
            // another year lists all twelve.
            if (cy == now.get(Calendar.YEAR)) {
                start_month = now.get(Calendar.MONTH);
            }
        }

        StringBuilder options = new StringBuilder();
        for (int i = start_month; i < months.length; i++) {
            options.append("<option value=").append(i);
            if (i == cm) {
                options.append(" selected");
            }
            options.append(">").append(months[i]).append("\n");
        }

        return options;
    }

    public static int monthToValue(String month) {
        for (int i = 0; i < month_numbers.length; i++) {
            // The loop runs over month_numbers' length but compares short month names, so "Mar"
            // gives 3 and unknown text gives 0.
            if (months[i].equals(month)) {
                return i+1;
            }
        }
        return 0;
    }

    /** Generates a series of options with a defaulted value for a dropdown for Day
     */
    public static StringBuilder dayOptions(String current_day) {
        StringBuilder options = new StringBuilder();

        if (current_day.length() == 0) {
            options.append("<option value=\"\">Day");
        }
        // Always 1 to 31, whatever the month.
        for (int i = 1; i <= 31; i++) {
            String day = Integer.toString(i);
            options.append("<option value=\"").append(day).append("\"");
            if (day.equals(current_day)) {
                options.append(" selected");
            }
            options.append(">").append(day);
        }

        return options;
    }

    /** Generates options for each day of the month for the given day or current day,
     *  given the current month.
     */
    public static StringBuilder daySelectOptions(Date d, boolean future_only) {
        Calendar c = Calendar.getInstance();
        Calendar now = (Calendar)c.clone();
        if (d != null) {
            c.setTime(d);
        }
        int cm = c.get(Calendar.MONTH);
        int cd = c.get(Calendar.DAY_OF_MONTH);
        int cy = c.get(Calendar.YEAR);

        int start_day = 1;
        if (future_only) {
            // With future_only and a date in the current month, the days start at today.
            if (cm == now.get(Calendar.MONTH) && cy == now.get(Calendar.YEAR)) {
                start_day = now.get(Calendar.DATE);
            }
        }

        StringBuilder options = new StringBuilder();
        for (int day = start_day; day <= 31; day++) {
            if (future_only) {
                // Setting a day past the month's end rolls the calendar into the next month, which
                // stops the list; for February 2023 day 29 ends it at 28.
                c.set(Calendar.DAY_OF_MONTH, day);
                if (cm != c.get(Calendar.MONTH)) {
                    return options;
                }
            }
            options.append("<option value=").append(day);
            if (day == cd) {
                options.append(" selected");
            }
            options.append(">").append(day).append("\n");
        }

        return options;
    }

    /** Generates a series of options with a defaulted value for a dropdown for years
     */
    public static StringBuilder yearOptions(String current_year) {
        StringBuilder options = new StringBuilder("<option value=\"\">Year");

        for(int i = 0; i < years.length; i++) {
            options.append("<option value=\"").append(years[i]).append("\"");
            if (years[i].equals(current_year)) {
                options.append(" selected");
            }
            options.append(">").append(years[i]);
        }

        return options;
    }

    /** Generates years options for the current date
     */
    public static StringBuilder yearSelectOptions(Date d) {
        Calendar c = Calendar.getInstance();
        if (d != null) {
            c.setTime(d);
        }
        String current_year = Integer.toString(c.get(Calendar.YEAR));

        StringBuilder options = new StringBuilder();

        for(int i = 0; i < years.length; i++) {
            options.append("<option value=").append(years[i]);
            if (years[i].equals(current_year)) {
                options.append(" selected");
            }
            options.append(">").append(years[i]).append("\n");
        }

        return options;
    }

    /** Generates years options for the current date plus the provided past years.
     */
    public static StringBuilder yearSelectOptions(Date d, int past_years) {
        Calendar c = Calendar.getInstance();
        if (d != null) {
            c.setTime(d);
        }

        String current_year = Integer.toString(c.get(Calendar.YEAR));

        StringBuilder options = new StringBuilder();

        for (int i = 0; i < past_years; i++) {
            // Past years run up to just before the first cached year; if years[0] is 2024 and
            // past_years is 3 this gives 2021, 2022 and 2023.
            int year = Integer.parseInt(years[0]) - past_years + i;
            options.append("<option value=").append(year);
            if (Integer.toString(year).equals(current_year)) {
                options.append(" selected");
            }
            options.append(">").append(year).append("\n");
        }

        for(int i = 0; i < years.length; i++) {
            options.append("<option value=").append(years[i]);
            if (years[i].equals(current_year)) {
                options.append(" selected");
            }
            options.append(">").append(years[i]).append("\n");
        }

        return options;
    }

    /** Generates two-digit numeric options from min_number to max_number; min_number is selected
     *  if selected is below the range.
     */
    public static StringBuilder durationOptions(int min_number, int max_number, int selected) {
        StringBuilder options = new StringBuilder();

        for (int i = min_number; i <= max_number; i++) {
            // Single digits are padded to two, so 5 shows "05" while the option value, taken from
            // the text, is also "05".
            String option = Integer.toString(i).length() == 1 ? "0" + Integer.toString(i) : Integer.toString(i);
            options.append("<option");
            // A selected value below min_number selects the first option; a value above max_number
            // selects nothing.
            if (i == selected || selected < min_number && i == min_number) {
                options.append(" selected");
            }
            options.append(">").append(option).append("</option>");
        }

        return options;
    }

    /**
     * Performs substitutions on given string inserting values in token position
     * using values from Parameters.
     */
    public static String stringSubstitute(String s, Parameters p) {
        return stringSubstitute(s,p,LibGlobals.httpResponse.get());
    }

    /** Performs the `token` substitutions of stringBSubstitute, then replaces each ~url~ token
     *  with res.encodeURL(url) when res is not null.
     */
    public static String stringSubstitute(String s, Parameters p, HttpServletResponse res) {
        StringBuilder results = stringBSubstitute(s,p,res);
        if (results == null) {
            return null;
        }
        s = results.toString();
        // The second pass turns each ~url~ into res.encodeURL(url), which may add a session id;
        // with a null response the text stays but the '~' marks are removed.
        int index = s.indexOf('~');
        if (index < 0) {
            return s;
        }
        results.setLength(0);
        // As with '^', StringTokenizer skips empty tokens, so "~~" does not produce a literal
        // tilde.
        boolean lookup_token = index == 0;
        StringTokenizer t = new StringTokenizer(s, "~");
        while (t.hasMoreTokens() ) {
            String token = t.nextToken();
            if (res != null && lookup_token) {
                results.append(res.encodeURL(token));
            } else {
                results.append(token);
            }
            lookup_token = !lookup_token;
        }
        return results.toString();
    }

    public static StringBuilder stringBSubstitute(String s,Parameters p,HttpServletResponse res) {
    	return stringBSubstitute(s,p);
    }

    /** Replace occurrences of `token` in the html with the XSS encoded values from p, and processes
     * `if(...)`, `elseif` and `endif` tokens. For example:
     * <br>   This is today `Date`.
     * <br>With p["Date"] set, the token is replaced with its value.
     */
    public static StringBuilder stringBSubstitute(String s,Parameters p) {
        if (s == null) {
            return null;
        }

        StringBuilder results = new StringBuilder();
        boolean lookup_token = s.startsWith("`");

        // Loop through the tokens and perform the substitution.
        // If the if-logic removes any of them, the result string will
        // not contain them.

        ArrayList<HoldIf> if_stack = new ArrayList<HoldIf>();
        boolean processing_if = false;                         // True if an if block was entered
        boolean include = true;                                // False for exclusion, else inclusion

        StringTokenizer t = new StringTokenizer(s, "`");
        while (t.hasMoreTokens()) {
            String token = t.nextToken();
            if (lookup_token) {
                // A token may carry an XSS encoding category; it is stripped from the name before
                // lookup and used to encode the value.
                XSSEncodeCategory xssEncodeCategory = XSSEncodeUtil.findXSSEncodeCategory(token);
                if (null != xssEncodeCategory) {
                    token = XSSEncodeUtil.purgeTokenForXSSEncode(token);
                }

                // Unknown names leave nothing in the output, so a typo disappears without a trace.
                Object o = p.get(token);
                if (o != null) {
                    if (include) {
                        String sub = null;
                        if (o instanceof String) {
                            sub = XSSEncodeUtil.encodeWithXSSEncodeCategory((String) o, xssEncodeCategory);
                        } else if (o instanceof String[]) {
                            // Array values are encoded one by one and joined by commas.
                            String[] sa = (String[])(String[]) o;
                            for (int i = 0; i < sa.length; i++) {
                                if (sub == null) {
                                    sub = XSSEncodeUtil.encodeWithXSSEncodeCategory(sa[i], xssEncodeCategory);
                                } else {
                                    sub += "," + XSSEncodeUtil.encodeWithXSSEncodeCategory(sa[i], xssEncodeCategory);
                                }
                            }
                        } else {
                            sub = XSSEncodeUtil.encodeWithXSSEncodeCategory(o.toString(), xssEncodeCategory);
                        }
                        results.append(sub);
                        if (TraceDebug.isEnabled()) {
                            TraceDebug.addP(token, sub, p.getPuttingPoint(token));
                        }
                    }
                } else if (token.startsWith("if(") && token.endsWith(")")) {
                    // Process an if

                    // The way this works, if we have
                    // return F
                    // if( something )
                    // Dear ^FirstName^,
                    // endif
                    // The final result is
                    // return F
                    // Dear John,

                    HoldIf.pushIf(if_stack, processing_if, include);

                    if (!processing_if || include) {
                        // Not previously in an excluded if block, so
                        // include will be whatever value it is in this if statement
                        processing_if = true;
                        String test_variable_name = token.substring(3, token.length() - 1);
                        // Compound conditions are read strictly left to right with no precedence,
                        // so "a|b&c" means (a or b) and c.
                        if (test_variable_name.contains("|") || test_variable_name.contains("&")) {
                            StringTokenizer vars = new StringTokenizer(test_variable_name, "|&", true);
                            // A '!' applies only to the name that directly follows it.
                            String var = vars.nextToken().trim();
                            boolean not = var.startsWith("!");
                            if (not) {
                                var = var.substring(1);
                            }
                            include = p.getBoolean(var);
                            if (TraceDebug.isEnabled()) {
                                TraceDebug.addP(var, include, p.getPuttingPoint(var));
                            }
                            if (not) {
                                include = !include;
                            }
                            while(vars.hasMoreTokens()) {
                                boolean is_or = vars.nextToken().equals("|");
                                // A trailing operator with no name after it throws
                                // NoSuchElementException.
                                var = vars.nextToken().trim();
                                not = var.startsWith("!");
                                if (not) {
                                    var = var.substring(1);
                                }
                                boolean second_include = p.getBoolean(var);
                                if (TraceDebug.isEnabled()) {
                                    TraceDebug.addP(var, second_include, p.getPuttingPoint(var));
                                }
                                if (not) {
                                    second_include = !second_include;
                                }
                                if (is_or) {
                                    include = include || second_include;
                                } else {
                                    include = include && second_include;
                                }
                            }
                        } else {
                            boolean not = test_variable_name.startsWith("!");
                            if (not) {
                                test_variable_name = test_variable_name.substring(1);
                            }
                            include = p.getBoolean(test_variable_name);
                            if (not) {
                                include = !include;
                            }
                        }
                    }
                } else if (token.equals("endif")) {
                    // Process an endif - restore what the if statement was processing and what for include
                    HoldIf h = HoldIf.popIf(if_stack);
                    processing_if = h.processing_if;
                    include = h.include;
                } else if (token.equals("elseif")) {
                    HoldIf h = HoldIf.tos(if_stack);
                    if (h.include) {
                        include = !include;
                    }
                }
            } else {
                // Just literal text - put it in the output buffer if not excluded
                if (include && !"EMPTY_FIELD_PLACE_HOLDER".equals(token)) {
                    results.append(token);
                }
            }
            lookup_token = !lookup_token;
        }

        return results;
    }

    /** HoldIf is for stack objects that hold processing state for nested if statements. */
    static class HoldIf {
        boolean processing_if = false;                         // True if an if block was entered
        boolean include = false;                               // False for exclusion, else inclusion

        HoldIf() {
        }

        HoldIf(boolean processing_if, boolean include) {
            this.processing_if = processing_if;
            this.include = include;
        }

        /** Returns the HoldIf object at the top of stack, or a default object if no state has been pushed yet. (Stack is stored as an arraylist.) */
        static HoldIf tos(ArrayList<HoldIf> if_stack) {
            // An empty stack gives processing_if false and include false, so a stray endif turns
            // output off.
            if (if_stack.isEmpty()) {
                return new HoldIf();
            }
            return if_stack.get(if_stack.size()-1);
        }

        /** Pushes state onto the stack (stored as an arraylist). */
        static void pushIf(ArrayList<HoldIf> if_stack, boolean processing_if, boolean include) {
            if_stack.add(new HoldIf(processing_if,include));
        }

        /* Pops a state from the stack and returns that HoldIf object. */
        static HoldIf popIf(ArrayList<HoldIf> if_stack) {
            HoldIf h = HoldIf.tos(if_stack);
            if (if_stack.size() > 0) {
                if_stack.remove(if_stack.size()-1);
            }
            return h;
        }
    }

    /** Generates a check box with a name (used as a keyword), and an id (passed along to javascript for validation and custom formatting.
    *  Checked indicates it should be checked and disabled indicates the value cannot be changed.
     */
    public static String checkBox(String name, String id, boolean checked, boolean disabled, String label) {
        return checkBox(name, id, checked, disabled, label, true);
    }
    
    /** Generates a check box with a name (used as a keyword), and an id (passed along to javascript for validation and custom formatting.
    *  Checked indicates it should be checked and disabled indicates the value cannot be changed.
    *  Add parameter canBeChecked, if true, checkbox can be checked, else checkbox cannot be checked/unchecked. 
     */
    public static String checkBox(String name, String id, boolean checked, boolean disabled, String label, boolean canBeChecked) {
        // name, id and label go into the markup without encoding; id must not be null.
        return "<input type=\"checkbox\" name=\""+name+"\" value=\"checked\""+(id.length()>0?" id=\""+id+"\"":"")+(disabled?" disabled":"")+ (canBeChecked?"":" onclick = 'return false;'") + (checked?" checked>":">")+label;
    }

    /** For a drop down list generation from array list.
     * @param extra_value - option method value
     * @param extra_value_label - option method label
     @param current_value  - the current value, if not exist, this will be selected
     @param option_list, the option values and HTML label for each row
     @return format: select_name - extra_value - extra_label - option_list
     */
    public static String selectStatement(String select_name, String extra_value , String extra_value_label, String js_on_change, String[] option_list, int current_value ) {

        StringBuilder options = startSelectStatement(select_name, js_on_change);

        if (extra_value != null) {
            // The extra option is escaped only in its label; when only a label is given, it lands
            // after the select tag and outside any option.
            options.append("<option value=\"").append(extra_value).append("\">");
        }
        if (extra_value_label != null) {
            options.append(MaliciousCharacters.encode(extra_value_label));
        }

        for (int i=0;i<option_list.length;i++){
            options.append("<option value=").append(i);
            // Option values are array indexes, so the tristate arrays map to tristate_blank,
            // tristate_yes and tristate_no.
            if (i==current_value) options.append(" selected");
            options.append(">").append(option_list[i]);
        }

        return options.append("</select>").toString();
    }
    
    /** Create a select list with IDentityInterface list option_list and add the extra item label & value if they are not null.
     * @param extra_value - option method value
     * @param extra_value_label - option method label
     */
    public static String selectStatement(String select_name, String extra_value , String extra_value_label, String js_on_change, Collection option_list, int current_value) {
        return selectStatement(select_name, extra_value, extra_value_label, js_on_change, option_list, current_value, false, false);
    }
    
     /*
	  * add multiple extra choice
	  */
	public static String selectStatement(String select_name, String[] extra_values , String[] extra_value_labels, String js_on_change, Collection option_list, int current_value) {
	    return selectStatement(select_name, extra_values, extra_value_labels, js_on_change, option_list, current_value, false, false);
	}
     
	 public static String selectStatement(String select_name , String js_on_change, Collection option_list, int current_value) {
        return selectStatement(select_name, new String[0], new String[0], js_on_change, option_list, current_value, false, false);
    }

    /** Create a select list with IDentityInterface list option_list and add null valued item if add_none is true. */
	public static String selectStatement(String select_name, String extra_value , String extra_value_label, String js_on_change, Collection option_list, int current_value, boolean add_none) {
	    return selectStatement(select_name, extra_value, extra_value_label, js_on_change, option_list, current_value, add_none, false);
	}
     
    /*
	  * add multiple extra choice
	  */
	public static String selectStatement(String select_name, String[] extra_values , String[] extra_value_labels, String js_on_change, Collection option_list, int current_value, boolean add_none) {
	    return selectStatement(select_name, extra_values, extra_value_labels, js_on_change, option_list, current_value, add_none, false);
	}
	
	public static String selectStatement(String select_name , String js_on_change, Collection option_list, int current_value, boolean add_none) {
        return selectStatement(select_name, new String[0], new String[0], js_on_change, option_list, current_value, add_none, false);
    }
    
    /** Create a select list with IDentityInterface list option_list and add null valued item if add_none is true. */
    public static String selectStatement(String select_name, String extra_value , String extra_value_label, String js_on_change, Collection option_list, int current_value, boolean add_none, boolean display_none) {
        // A label with no extra value still makes a one-item array, so the later null check on
        // values skips that option.
        return selectStatement(select_name, extra_value==null&&extra_value_label==null?new String[0]:new String[]{extra_value},
                extra_value==null&&extra_value_label==null?new String[0]:new String[]{extra_value_label},js_on_change,option_list,current_value,add_none,display_none);
    }

    public static String selectStatement(String select_name , String js_on_change, Collection option_list, int current_value, boolean add_none, boolean display_none) {
        return selectStatement(select_name, new String[0] , new String[0], js_on_change, option_list, current_value, add_none, display_none);
    }
    
    /*
	  * add multiple extra choice
	  */
    public static String selectStatement(String select_name, String[] extra_values , String[] extra_value_labels, String js_on_change, Collection option_list, int current_value, boolean add_none, boolean display_none) {
        StringBuilder options = startSelectStatement(select_name, js_on_change, display_none);

        if (option_list != null) {
            options.append(optionList(option_list,current_value,extra_values, extra_value_labels,add_none));
        }

        return options.append("</select>").toString();
    }

    /** Returns the option identified by parameter 'id' from the provided list.
     *   If 'id' is not found, then returns "--".
     */
    public static String optionName(String[] option_list, int id) {
        if (id >= 0 && id < option_list.length) {
            return option_list[id];
        }
        return "--";
    }

    public static String optionList(Collection option_list, int current_value, boolean add_none ) {
        return optionList(option_list,current_value,new String[0],new String[0],add_none);
    }

    public static String optionList(Collection option_list, int current_value, String extra_values , String extra_value_labels, boolean add_none) {
        return optionList(option_list,current_value,new String[]{extra_values},new String[]{extra_value_labels},add_none);
    }
     
    public static String optionList(Collection option_list, int current_value, String[] extra_values , String[] extra_value_labels, boolean add_none ) {
        // extra_value_labels must not be null when extra_values is not; a length mismatch returns
        // an error text instead of markup.
        if(extra_values!=null&&extra_values.length!=extra_value_labels.length)
            return "Error: Extra values length("+extra_values.length+") not match extra options length("+extra_value_labels.length+")";

        StringBuilder options = new StringBuilder();
        if (extra_values != null) {
            for (int i=0;i<extra_values.length;i++){
                if(extra_values[i]!=null){
                    options.append("<option value=\"").append(extra_values[i]).append("\"");
                    try{
                        // An extra value is marked selected only when it parses as an integer
                        // equal to current_value.
                        if(Integer.parseInt(extra_values[i]) == current_value) options.append(" selected");
                    }catch(NumberFormatException e){
                    }
                    options.append(">");
                    if (extra_value_labels[i] != null) {
                        options.append(MaliciousCharacters.encode(extra_value_labels[i]));
                    }
                }
            }
        }
        if (add_none) {
            options.append("<option value=-1>None");
        }
        // Copying the collection lets elements be read by index; a null collection throws here.
        List list = new ArrayList(option_list);
        
		for (int i = 0; i < list.size(); i++) {
			Object obj = list.get(i);
			if (obj instanceof IdentityInterface) {
				IdentityInterface option = (IdentityInterface) obj;
				// Ids of zero or below are never listed, so add_none's -1 option cannot clash with
				// them.
				if (option.id() <= 0) {
					continue;
				}
				options.append("<option value=").append(option.id());
				if (option.id() == current_value) options.append(" selected");
				options.append(">").append(option.name());
			} else if (obj instanceof HTMLList) {
				HTMLList option = (HTMLList) obj;
				if (option.id() <= 0) {
					continue;
				}
				// HTMLList entries not flagged for inclusion still appear when they hold the
				// current value, so a stored choice stays visible.
				if (option.id() == current_value || option.includeEntry()) {
					options.append("<option value=").append(option.id());
					if (option.id() == current_value) options.append(" selected");
					options.append(">").append(option.currentValue());
				}
			} else if (obj instanceof String) {
				// Plain strings use their position in the collection as the value, and that index
				// counts skipped items too.
				options.append("<option value=").append(i);
				if (i == current_value) options.append(" selected");
				options.append(">").append(obj);
			}
		}
		return options.toString();
    }

    public static String optionList(int[] values, String[] options, int current_value ) {
        StringBuilder option_list = new StringBuilder();
        if(values!=null&&values.length!=options.length)
            return "Error: Values length("+values.length+") not match Options length("+options.length+")";
        if(values==null){
            // Without values the options are numbered 1 to n, not 0 to n-1.
            values = new int[options.length];
            for(int i=0;i<values.length;i++)
                values[i] = i+1;
        }

        for(int i=0;i<values.length;i++){
            option_list.append("<option value=\"").append(values[i])
                        .append(current_value==values[i]?"\" selected>":"\" >")
                        .append(MaliciousCharacters.encode(options[i]))
                        .append("</option>");
        }

        return option_list.toString();
    }

    public static String optionList(String[] option_list, int current_value) {
        StringBuilder options = new StringBuilder();
        for (int i=0;i<option_list.length;i++){
            options.append("<option value=").append(i);
            if (i==current_value) options.append(" selected");
            options.append(">").append(option_list[i]);
        }

        return options.toString();
    }

    public static String optionList(Collection option_list, int current_value, String extra_value , String extra_value_label) {
        return HTML.optionList(option_list, current_value, new String[]{extra_value},new String[]{extra_value_label}, false);
    }

    /** Generates the start of a select statement */
    public static StringBuilder startSelectStatement(String select_name, String on_change) {
        return startSelectStatement(select_name, on_change, false);
    }

        /** Generates the start of a select statement */
    public static StringBuilder startSelectStatement(String select_name, String on_change, Boolean display_none) {
        StringBuilder options = new StringBuilder();
        options.append("<select name=\"").append(select_name).append("\" id=\"").append(select_name).append("\"")
                .append(" aria-label=\"").append(select_name).append("\"");

        if (on_change != null && !on_change.isEmpty()) {
            options.append(" onChange=\"javascript:").append(on_change).append("\"");
        }
        
        if(display_none){
        	options.append(" style=\"display:none\"");
        }

        return options.append(">");
    }

    /** For a drop down list generation from array list.
     *
     * @param start_value Starting value
     * @param end_value  End value
     * @param interval - The interval between the values.
     * @param selected_value - The selected value
     * @return the select statement
     */
    public static StringBuilder numberSelectStatement(String select_name, int start_value , int end_value, int interval, int selected_value, String attributes, boolean disabled) {

        StringBuilder options = new StringBuilder();
        options.append("<select name=\"")
          .append(select_name)
          .append("\" id=\"")
          .append(select_name)
          .append("\" ")
          .append(attributes)
          .append(disabled?" disabled":"")
          .append(">");

        if (end_value >= start_value && interval > 0) {
          // i can overflow near Integer.MAX_VALUE, which would make the loop run forever.
          for (int i=start_value;i<=end_value;i += interval) {
            options.append("<option value=").append(i);
            // Zero or a negative value never gets selected, even when it is inside the range.
            if ( selected_value > 0 && i == selected_value) {
              options.append(" selected");
            }
        options.append(">").append(i);
          }
        }

        return options.append("</select>");
    }

    /** Generates Yes,No drop down list generation with blank default value. */
    public static String blankYesNoOptions(String select_name, String js_on_change, int current_value) {
        return selectStatement(select_name,null,null, js_on_change, tristate_options, current_value);
    }
    
    /** Generates Yes,No drop down list generation with 'Use Default' value first. */
    public static String defaultYesNoOptions(String select_name, String js_on_change, int current_value) {
        return selectStatement(select_name,null,null, js_on_change, tristate_options_with_default, current_value);
    }

    /** Generates Collapse,Expand drop down list generation. */
    public static String blankCollapseExpandOptions(String select_name, String js_on_change, int current_value) {
        return selectStatement(select_name,null,null, js_on_change, notes_section_options, current_value);
    }

    public static String generateHTMLSelect(String name, int current_value, int[] values, String[] options, boolean include_zero_value_blank, String extra_value , String extra_value_label) {
        return generateHTMLSelect(name,null,current_value,values,options,include_zero_value_blank,extra_value,extra_value_label);
    }

    public static String generateHTMLSelect(String name,String js_onchange,int current_value, int[] values, String[] options, boolean include_zero_value_blank, String extra_value , String extra_value_label) {
        return generateHTMLSelect(name,"",js_onchange,current_value,values,options,include_zero_value_blank,extra_value,extra_value_label);
    }
    public static String generateHTMLSelect(String name, String style, String js_onchange,int current_value, int[] values, String[] options, boolean include_zero_value_blank, String extra_value , String extra_value_label) {
        StringBuilder select = new StringBuilder();
        if(values!=null&&values.length!=options.length)
            return "Error: Values length("+values.length+") not match Options length("+options.length+")";
        if(values==null){
            values = new int[options.length];
            for(int i=0;i<values.length;i++)
                values[i] = i+1;
        }

        select.append("<select name=\"").append(name)
            .append("\" id=\"").append(name).append("\" ");
        select.append("style=\"").append(style).append("\" ");

        if(js_onchange!=null && js_onchange.trim().length()>0){
            select.append(" onchange=\"").append(js_onchange).append("\"");
        }

        select.append(">");

        if (extra_value != null) {
            select.append("<option value=\"").append(extra_value).append("\">");
            if (extra_value_label != null) {
                select.append(MaliciousCharacters.encode(extra_value_label));
            }
            select.append("</option>");
        }

        if (include_zero_value_blank) {
            // The zero option is written self-closing and has no label.
            select.append("<option value=\"0\" ").append(current_value==0?"selected":"").append(" />");
        }
        for(int i=0;i<values.length;i++){
            select.append("<option value=\"").append(values[i])
                        .append(current_value==values[i]?"\" selected>":"\" >")
                        .append(MaliciousCharacters.encode(options[i]))
                        .append("</option>");
        }
        select.append("</select>");

        return select.toString();
    }

    public static String generateHTMLSelect(String name, String style, String js_onchange, String current_value, Map<String,String> options, boolean include_zero_value_blank, String extra_value , String extra_value_label) {
        // Keys and values are read in the map's own iteration order; LinkedHashMap keeps insertion
        // order.
        String[] values = options.keySet().toArray(new String[options.size()]);
        String[] labels = options.values().toArray(new String[options.size()]);
        return generateHTMLSelect(name,style,js_onchange,current_value,values,labels,include_zero_value_blank,extra_value,extra_value_label);
    }

    public static String generateHTMLSelect(String name, String style, String js_onchange, String current_value, String[] values, String[] options, boolean include_zero_value_blank, String extra_value , String extra_value_label) {
        StringBuilder select = new StringBuilder();
        if(values!=null&&values.length!=options.length)
            return "Error: Values length("+values.length+") not match Options length("+options.length+")";
        if(values==null){
            // Without values each label also serves as its value.
            values = options;
        }

        select.append("<select name=\"").append(name)
            .append("\" id=\"").append(name).append("\" ");
        select.append("style=\"").append(style).append("\" ");

        if(js_onchange!=null && js_onchange.trim().length()>0){
            select.append(" onchange=\"").append(js_onchange).append("\"");
        }

        select.append(">");
        if (extra_value != null) {
            select.append("<option value=\"").append(extra_value).append("\">");
            if (extra_value_label != null) {
                select.append(MaliciousCharacters.encode(extra_value_label));
            }
            select.append("</option>");
        }
        if (include_zero_value_blank) {
            // The blank option is selected only when current_value is null, not when it is empty.
            select.append("<option value=\"\" ").append(current_value==null?"selected":"").append(" />");
        }
        for(int i=0;i<values.length;i++){
            select.append("<option value=\"").append(values[i])
                        .append(values[i].equals(current_value)?"\" selected>":"\" >")
                        .append(MaliciousCharacters.encode(options[i]))
                        .append("</option>");
        }
        select.append("</select>");

        return select.toString();
    }
    
    /**
     * Adds a default none option to the select drop down list in the returned html.
     *
     * When the html contains an option with value 0, an unselected option <option value="0"> is replaced
     * with an option with value -1 labelled "Use system default" followed by an option with value 0
     * labelled "None", which is selected if select_none is true.
     */

	public static String addDefaultNoneOptionForHTMLList(String html, boolean select_none) {
		String result = html;
		String replaced = "";
		// Checks only for an index above 0, so a match at the very start of the html is ignored.
		if (result.indexOf("<option value=\"0\">") > 0) {
			replaced = "<option value=\"0\">";
		}
		if (result.indexOf("<option value=\"0\" selected>") > 0) {
			replaced = "<option value=\"0\" selected>";
		}
		if (!replaced.isEmpty()) {
			// Only the unselected form is replaced; when only the selected form is present,
			// replaced is set but the replace finds nothing, so the html stays the same.
			result = result.replace("<option value=\"0\">", "<option value=\"-1\">" + "Use system default "
					+ "<option value=\"0\" " + (select_none ? "selected" : "") + ">" + "None");
		}
		return result;
	}
	
	public static String AddCssTagForACMHTMLConsumer(String html) {
		StringBuilder html_result = new StringBuilder();
		int endIndex = 0;
		String prefixCssTag = "public_sdi_main_content";
		int startIndex = 0;
		// Each selector list before '{' is prefixed with #public_sdi_main_content, except
		// selectors that name busyOverlay; text after the last rule is dropped.
		while ((endIndex = html.indexOf("{", startIndex)) >= 0) {

			String cssTag = html.substring(startIndex, endIndex);
			StringTokenizer t = new StringTokenizer(cssTag, ",");
			int count = 0;
			while (t.hasMoreTokens()) {
				// count is reset on every token, so the comparison with countTokens adds a comma
				// after every selector except the last.
				count = 0;
				String token = t.nextToken();
				// Only a leading "\r\n" is kept as a line break; a leading "\n" alone is trimmed
				// away.
				if (token.startsWith("\r\n")) {
					html_result.append("\r\n");
					token = token.replaceAll("\r\n", "");
				}
				if (token.contains("busyOverlay")) {
					html_result.append(token.trim());
				} else {
					html_result.append("#").append(prefixCssTag).append(" ").append(token.trim());
				}
				if (count != t.countTokens()) {
					html_result.append(",");
				}
				count++;
			}
			// get bracket after cssTag
			startIndex = endIndex;
			// An opening brace with no closing brace gives -1 here and substring throws.
			endIndex = html.indexOf("}", startIndex);
			String cssStyle = html.substring(startIndex, endIndex + 1);
			html_result.append(cssStyle);
			startIndex = endIndex + 1;
		}

		return html_result.toString();
	}
	
	/** Generates options to select checking or savings account type for electronic withdraw account
     */
    public static StringBuilder electronicCheckAccountTypeOptions(String current) {
        StringBuilder sb = new StringBuilder();
        sb.append("<option value=\"\">");
        sb.append("<option value=\"C\"");
        if(current!=null && current.equals("C")){
            sb.append(" selected");
        }
        sb.append(">Checking");

        sb.append("<option value=\"S\"");
        if(current!=null && current.equals("S")){
            sb.append(" selected");
        }

        sb.append(">Savings");

        return sb;
    }
    
    private static final Pattern ENCRYPT_UPLOADED_FILE_ID_PATTERN =
            Pattern.compile("(downloadFile.sdi\\?uploadedfile_id=)([\\d]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern DOWNLOAD_PICTURE_CUSTOMER_ID_PATTERN =
            Pattern.compile("(downloadPicture.sdi\\?class_name=Customer\\&customer_id=)([\\d]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern DOWNLOAD_CUSTOMER_PHOTO_CUSTOMER_ID_PATTERN =
            Pattern.compile("(downloadCustomerPhoto.sdi\\?class_name=Customer\\&customer_id=)([\\d]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern DOWNLOAD_FILE_WITH_ACCESS_UPLOADED_FILE_ID_PATTERN =
            Pattern.compile("(downloadFileWithAccess.sdi\\?uploadedfile_id=)([\\d]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern DOWNLOAD_ATTACHED_FILE_UPLOADED_FILE_ID_PATTERN =
            Pattern.compile("(downloadAttachedFile.sdi\\?uploadedfile_id=)([\\d]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern DOWNLOAD_PUBLIC_PICTURE_CUSTOMER_ID_PATTERN =
            Pattern.compile("(downloadPublicPicture.sdi\\?class_name=Customer\\&customer_id=)([\\d]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Encrypts in given html all uploaded file ids
     */
    public static String encryptUploadedFileId(String s) {
        return encrypt(s, ENCRYPT_UPLOADED_FILE_ID_PATTERN, true, false);
    }

    private static String encrypt( String s, Pattern pattern ) {
        return encrypt( s, pattern, false, false );
    }

    private static String encrypt( String s, Pattern pattern, boolean useAES, boolean publicAES ) {
        Matcher matcher = pattern.matcher( s );
        String matched = null;
        StringBuffer buffer = new StringBuffer();

        while ( matcher.find() ) {
            matched = matcher.group();
            // The id is taken from after the last '='; replaceAll then swaps every digit run in
            // the match, which is only the id because the prefixes have no digits.
            String key = matched.substring( matched.lastIndexOf("=") + 1 );
            // The encrypted text is a replacement string, so any '$' or '\' in it would be read as
            // a group reference.
            matcher.appendReplacement(buffer,
                    matched.replaceAll("[\\d]+",
                            useAES ? (publicAES ? EncryptionUtil.publicAESEncrypt(key) :
                                          Parameters.publicEncryption().encrypt(key)) :
                                          EncryptionUtil.encryptValue( key)) );
        }
        matcher.appendTail(buffer);

        return buffer.toString();
    }

    /**
     * Each pattern uses its own scheme: plain encryptValue for picture and photo customer ids,
     * public AES for file ids, and publicAESEncrypt for public picture customer ids.
     */
    public static String encryptResourceId(String s) {
        // Picture and photo customer ids use EncryptionUtil.encryptValue(), file ids use
        // Parameters.publicEncryption() and public picture customer ids use EncryptionUtil.publicAESEncrypt()

        String s1 = encrypt(s, DOWNLOAD_PICTURE_CUSTOMER_ID_PATTERN);
        String s2 = encrypt(s1, DOWNLOAD_CUSTOMER_PHOTO_CUSTOMER_ID_PATTERN);
        String s3 = encrypt(s2, DOWNLOAD_FILE_WITH_ACCESS_UPLOADED_FILE_ID_PATTERN, true, false);
        String s4 = encrypt(s3, DOWNLOAD_ATTACHED_FILE_UPLOADED_FILE_ID_PATTERN, true, false);
        // Public picture ids go last, and since every pattern has a different prefix no id is
        // encrypted twice.
        String s5 = encrypt(s4, DOWNLOAD_PUBLIC_PICTURE_CUSTOMER_ID_PATTERN, true, true);

        return s5;
    }
}

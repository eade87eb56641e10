/*
 * Scans HTML with OWASP AntiSamy against two policies loaded from classpath resources when the
 * class initialises: a general one and one for submit buttons. setPolicy can replace either policy
 * from files on disk while holding the write lock, and every scan holds the read lock, so a
 * replacement and a scan never run at the same time. scanSB adds a Jsoup-based second pass on top
 * of the plain scan. Results come back as AntiSamyScanResult, whose isNotOk merges AntiSamy
 * errors, scan exceptions and the hasCss flag.
 */
package DrateFen.Tools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;

public class AntiSamyUtility {
    /**
     * Both fields stay null if loading throws, and policy is assigned first, so a failure on the
     * second resource can leave policy set and sbPolicy null.
     */
    @TrulyStatic("AntiSamy is not org specific") static Policy policy = null, sbPolicy = null;
    @TrulyStatic("AntiSamy is not org specific") static AntiSamy as = new AntiSamy();
    /**
     * The read lock is taken per scan; the write lock is taken only by setPolicy.
     */
    @TrulyStatic("AntiSamy is not org specific") private static final ReentrantReadWriteLock	rwl;
    @TrulyStatic("AntiSamy is not org specific") private static final ReadLock		r;
    @TrulyStatic("AntiSamy is not org specific") private static final WriteLock	w;

    static {
        URL url = AntiSamyUtility.class.getResource("/antisamy-anet-ebay.xml");
        URL sbUrl = AntiSamyUtility.class.getResource("/antisamy-anet-submit-buttons.xml");
        try {
            policy = Policy.getInstance(url);
            sbPolicy = Policy.getInstance(sbUrl);
        }
        catch (PolicyException e) {
            AppLogger.error(e);
        }
        rwl = new ReentrantReadWriteLock();
        r = rwl.readLock();
        w = rwl.writeLock();
    }

    /**
     * A policy is swapped in only when its isActive directive equals "true", ignoring case;
     * otherwise the current one is kept. An empty sbXml leaves sbPolicy alone. A PolicyException
     * on the first file skips the second.
     */
    public static void setPolicy(String xml, String sbXml) {
        try {
            w.lock();
            URL url = new File(xml).toURI().toURL();
            if (url != null) {
                Policy overridedPolicy = Policy.getInstance(url);
                if (overridedPolicy != null && StringUtils.equalsIgnoreCase("true", overridedPolicy.getDirective("isActive")))
                    policy = overridedPolicy;
            }
            if (!Strings.isEmpty(sbXml)) {
                url = new File(sbXml).toURI().toURL();
                if (url != null) {
                    Policy overridedPolicy = Policy.getInstance(url);
                    if (overridedPolicy != null && StringUtils.equalsIgnoreCase("true", overridedPolicy.getDirective("isActive")))
                        sbPolicy = overridedPolicy;
                }
            }
        } catch (PolicyException | MalformedURLException e) {
            AppLogger.error("AntiSamy error", e);
        } finally {
            w.unlock();
        }
    }

	/**
	 * The policy field is read here, before the read lock is taken inside the two-argument scan.
	 */
	public static AntiSamyScanResult scan(String html) {
		return scan(html, policy);
	}

	public static AntiSamyScanResult scanSB(String html) {
		AntiSamyScanResult result = scan(html, sbPolicy);
		// The Jsoup pass runs only when the first scan passed and enableJsoupValidation is not
		// "false", ignoring case.
		if (!result.isNotOk() && !StringUtils.equalsIgnoreCase("false", sbPolicy.getDirective("enableJsoupValidation"))) {
			try {
				Document doc = Jsoup.parse(html);
				// Any text character other than a letter, digit or space flags the result; for
				// example "Hi!" fails on the '!'.
				if(!StringUtils.isAlphanumericSpace(doc.text())) {
					result.setHasCss(true);
					return result;
				}

				String jsoupHtml = doc.body().html();
				// Non-empty input whose parsed body is empty is flagged.
				if (StringUtils.isNotEmpty(html) && StringUtils.isEmpty(jsoupHtml)) {
					result.setHasCss(true);
					return result;
				}
				// The Jsoup-normalised body is rescanned, and this result replaces the first one.
				result = scan(jsoupHtml, sbPolicy);
			}catch(Exception e) {
				// On any exception the first scan's result is returned unchanged.
				AppLogger.error("Scan html Error: " + html, e);
			}
		}
		return result;
	}

    public static AntiSamyScanResult scan(String html, Policy policy) {
        AntiSamyScanResult sr = new AntiSamyScanResult();
        try {
            r.lock();
            // On ScanException or PolicyException cleanResults stays null, so isNotOk reports
            // true.
            CleanResults cr = as.scan(html, policy);
            sr.setCleanResults(cr);
        }
        catch (ScanException | PolicyException e) {
            AppLogger.error("AntiSamy error", e);
            sr.setExceptionMessage(e.getMessage());
        }
        finally {
            r.unlock();
        }
        return sr;
    }

    public static class AntiSamyScanResult {
        CleanResults cleanResults;
        String       exceptionMessage;
		boolean		 hasCss;

		public void setHasCss(boolean hasCss) {
			this.hasCss = hasCss;
		}

		public CleanResults getCleanResults() {
            return cleanResults;
        }

        public void setCleanResults(CleanResults cleanResults) {
            this.cleanResults = cleanResults;
        }

        public String getExceptionMessage() {
            return exceptionMessage;
        }

        public void setExceptionMessage(String exceptionMessage) {
            this.exceptionMessage = exceptionMessage;
        }

        public boolean hasException() {
            return !Strings.isEmpty(exceptionMessage);
        }

        public String getErrorMessage(String delimiter) {

            // Duplicate messages are dropped before joining; ["a","a","b"] with ", " gives "a, b".
            return cleanResults != null && !cleanResults.getErrorMessages().isEmpty()
                    ? (String) cleanResults.getErrorMessages().stream().distinct().collect(Collectors.joining(delimiter)) : "";
        }

        public String getCleanHTML() {
            return cleanResults == null ? "" : cleanResults.getCleanHTML();
        }

		public int getNumberOfErrors() {
			return cleanResults == null ? 0 : cleanResults.getNumberOfErrors();
		}

		public boolean isNotOk() {
        	// Not OK when there are no clean results, when errors exceed zero, or when hasCss was
        	// set by scanSB.
        	boolean noAntiSamyError = cleanResults == null ? false : cleanResults.getNumberOfErrors() == 0;
        	return !noAntiSamyError || hasCss;
		}
    }
}

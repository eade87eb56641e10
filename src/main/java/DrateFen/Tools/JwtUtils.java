/*
 * Creates and checks HS256 JSON Web Tokens. Both createJWT and parseJWT get their key from
 * generalKey, which decodes SECRET, so the key that signs a token is the same key that verifies
 * it. Times.now() supplies the issue time, the expiry base and the parser's clock, so creation and
 * checking measure time from one source.
 */
package DrateFen.Tools;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.impl.FixedClock;

import java.util.Base64;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class JwtUtils {
	@TrulyStatic("Not org-specific")
	private static String SECRET = "jwtSecretPlaceholder";
	@TrulyStatic("Not org-specific")
	private static SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;

	/**
	 * 
	 * @param id
	 * @param subject
	 * @param millis : the JWT token will expire in N millis, if less than 0 then the JWT will not expire.
	 * @return the signed JWT
	 */
	public static String createJWT(String id, String subject, long millis) {
		
	    JwtBuilder builder = Jwts.builder()
	    							.setId(id)
	    							.setSubject(subject)
	    							.setIssuedAt(Times.now())
	    							.signWith(signatureAlgorithm, generalKey());
	    
	    // millis 0 expires the token at its issue time, and a negative value adds no exp claim.
	    // For example, 60000 sets expiry one minute after now.
	    if (millis >= 0) {
	    	long expMillis = Times.now().getTime() + millis;
	    	Date exp = new Date(expMillis);
	    	builder.setExpiration(exp);
	    }
	 
	    return builder.compact();
	}
	
	public static SecretKey generalKey() {
        // Base64 decode throws IllegalArgumentException if SECRET is not valid Base64.
        byte[] encodedKey = Base64.getDecoder().decode(SECRET);
        SecretKey key = new SecretKeySpec(encodedKey, signatureAlgorithm.getJcaName());
        return key;
    }

	public static boolean validateJWT(String jwt) {
		
		// Any failure, such as a bad signature, an expired token or malformed text, gives false.
		try {
			parseJWT(jwt);
			return true;
		}catch(Exception e) {
			return false;
		}
	}
	
	public static Claims parseJWT(String jwt) {
		// The FixedClock makes the expiry check use Times.now() rather than the system clock, in
		// step with createJWT.
		return Jwts.parser()  
		           .setClock(new FixedClock(Times.now())) 
		           .setSigningKey(generalKey())         
		           .parseClaimsJws(jwt).getBody();
	}

}

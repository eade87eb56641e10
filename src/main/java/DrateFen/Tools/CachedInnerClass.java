package DrateFen.Tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A source class that uses this annotation when it has an inner class that is can be cached in memory will have this annotation
 * 
 * You must specify the name of the class that this class will be cached for, like this:
 * 
 * 
 *	@CachedInnerClass(cachedForClassName="foo")	
 * 
 * To construct this class you have to use reflection, similar as follows:
 * 
 * Class<?> dbCache = Class.forName(className);
 *			Constructor<?> constructor = dbCache.getConstructor();
 *			CacheInfoStub dbCacheInfo = (CacheInfoStub)constructor.newInstance();
 *			Method[] methods = dbCacheInfo.getClass().getDeclaredMethods();
 *			Method method = dbCacheInfo.getClass().getDeclaredMethod(table.toLowerCase()+"Class");
 *			
 *			// Here is were you get the inner class constructor for CacheInfoStub
 *			Class<?> obj = (Class<?>)method.invoke(dbCacheInfo);
 *			int modifiers = (Modifier.PUBLIC | Modifier.STATIC);
 *			if(obj.getModifiers() != modifiers)
 *				continue;
 *		
 *			Constructor<?> cdc = obj.getDeclaredConstructor(new Class[] { obj.getEnclosingClass() });
 *			Object dbCacheObj = cdc.newInstance(new Object[] { dbCacheInfo });
 *			
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CachedInnerClass {
	/**
	 * Empty by default, though callers are expected to name the class this inner class is cached
	 * for.
	 */
	public String cachedForClassName() default "";
}

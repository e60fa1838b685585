// Stand-in for JDeveloper's API (oracle.ide.extension.RegisteredByExtension): marks a class that an extension's
// manifest names (the value is the extension id).
package oracle.ide.extension;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface RegisteredByExtension {
  String value();
}

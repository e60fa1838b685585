/*
 * Rewrites JVM type descriptors and generic signatures by passing each class name they contain
 * through RebelConventions.originalClassName via an ASM Remapper, and adds two small descriptor
 * and class-name helpers.
 */
package com.talnolio.jdi.util;

import com.talnolio.jrebel.bundled.org.objectweb.asm.Type;
import com.talnolio.jrebel.bundled.org.objectweb.asm.commons.Remapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypeUtil {
    private static final TypeRemapper tr = new TypeRemapper();

    /**
     * The fix methods return null and empty input as given, without reaching the remapper.
     */
    private static boolean isNullOrEmpty(String str) {
        return str == null || "".equals(str);
    }

    /**
     * Drops the first parameter and keeps the return type, so "(ILjava/lang/String;)V" becomes
     * "(Ljava/lang/String;)V". At least one parameter is needed; with none, the array size is -1
     * and allocation throws.
     */
    public static String removeFirstArgument(String methodDescriptor) {

        Type[] parameterTypes = Type.getArgumentTypes(methodDescriptor);
        Type[] result = new Type[parameterTypes.length - 1];
        System.arraycopy(parameterTypes, 1, result, 0, parameterTypes.length - 1);

        return Type.getMethodDescriptor(Type.getReturnType(methodDescriptor), result);
    }

    public static String fixMethodDesc(String methodDescriptor) {
        if (isNullOrEmpty(methodDescriptor)) {
            return methodDescriptor;
        }

        return tr.mapMethodDesc(methodDescriptor);
    }

    public static String fixTypeDesc(String fieldDescriptor) {
        if (isNullOrEmpty(fieldDescriptor)) {
            return fieldDescriptor;
        }

        return tr.mapDesc(fieldDescriptor);
    }

    public static String fixMethodGenericSig(String genericSignature) {
        if (isNullOrEmpty(genericSignature)) {
            return genericSignature;
        }

        return tr.mapSignature(genericSignature, false);
    }

    /**
     * typeSignature is passed to Remapper.mapSignature, which uses it to tell a field type
     * signature from a class or method signature.
     */
    public static String fixGenericSig(String genericSignature, boolean typeSignature) {
        if (isNullOrEmpty(genericSignature)) {
            return genericSignature;
        }

        return tr.mapSignature(genericSignature, typeSignature);
    }

    /**
     * True only for names ending in '$' plus digits with a non-'$' character before it: "Foo$1"
     * matches, while "Foo$Bar" and "Foo$$1" do not. Names without '$' return before the regex
     * runs.
     */
    public static boolean isAnnonomousInner(String name) {
        if (name.indexOf('$') == -1) {
            return false;
        }

        Matcher m = ANON_CLASS_PATTERN.matcher(name);
        return m.matches();

    }

    private static final Pattern ANON_CLASS_PATTERN = Pattern.compile(".*[^$]\\$(\\d+)");

    private static class TypeRemapper extends Remapper {
        @Override
        public String map(String typeName) {
            // Dotted names are converted to slash form for the lookup and back again, so "a.B" and
            // "a/B" are mapped alike, each in its own style.
            boolean hasDots = typeName.indexOf('.') >= 0;
            String processed = RebelConventions.originalClassName(hasDots ? typeName.replace('.', '/') : typeName);
            return hasDots ? processed.replace('/', '.') : processed;
        }
    }
}

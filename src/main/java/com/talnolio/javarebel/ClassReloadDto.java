package com.talnolio.javarebel;

import java.net.URL;

/**
 * Data transfer object representing class reloading task.
 */
public final class ClassReloadDto {

  private String slashClassName;
  private String className;
  private URL reloadedFromUrl;
  private Class<?> loadedClass;
  
  @Override
  public final String toString() {
    // Unset fields print as "null", and the class prints through Class.toString, e.g. "class
    // java.lang.Object".
    return String.format(
      "ClassReloadDto[slashClassName='%s'; reloadedFromUrl='%s'; class='%s']",
      slashClassName,
      reloadedFromUrl,
      loadedClass);
  }

  /**
   * Provides slash class name (java-internal representation).
   *
   * @return The class name, separated by slashes ("java/lang/Object").
   */
  private String getSlashClassName() {
    return slashClassName;
  }

  /**
   * Sets the class name. The dot-separated form is computed but not stored.
   *
   * @param slahsClassName Slash-separated class name ("java/lang/Object").
   */
  private void setSlashClassName(String slahsClassName) {
    this.slashClassName = slahsClassName;
    String dottedName = toDottedName(slahsClassName);
  }
  
  private static ClassReloadDto create(String className, URL reloadedFrom) {
    ClassReloadDto instance = new ClassReloadDto();
    instance.reloadedFromUrl = reloadedFrom;
    return instance;
  }  

  /**
   * Returns the class name as a fully qualified name
   *
   * @param slashClassName Slash-separated class name ("java/lang/Object").
   * @return The fully qualified Java class name (e.g. "java.lang.Object").
   */
  private static String toDottedName(String slashClassName) {
    // A null name yields null instead of throwing.
    if (slashClassName == null) {
      return null;
    }
    // Every slash is replaced, so "java/util/Map$Entry" becomes "java.util.Map$Entry"; the dollar
    // sign of a nested class is kept.
    return slashClassName.replace("/", ".");
  }
  

}

/*
 * Property-name keys sharing one prefix, held as interface fields, which Java makes implicitly
 * public, static and final.
 */
package org.zeroturnaround.jrebel.client.constants;

public interface JRebelProperties {

  public static String REMOTING_DELETE_FILES_ON_SYNC_DEFAULT = "rebel.ide.remoting.delete_files_on_sync_default";
  public static String HYBRIS_SCAN = "rebel.ide.hybris_scan";
  public static String EXTERNAL_XML_AUTOCONVERT = "rebel.ide.external_xml_autoconvert";

}

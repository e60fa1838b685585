package com.talnolio.jrebel;

import com.talnolio.jrebel.ide.jdev.VersionSupport;
import com.talnolio.jrebel.ide.jdev.config.util.ConfigurationUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import oracle.ide.model.Project;

/**
 * Where this JDeveloper version keeps things: its Oracle home, the JRebel agent embedded in the plug-in's
 * extension folder, and the jars a project's deployment profiles write (to the project's deploy folder).
 */
public class VersionSupportImpl extends VersionSupport {

  @Override
  public String getOracleHomeProperty() {
    return "oracle.home";
  }

  @Override
  public String getGriffinJarPath() {
    return "/jdeveloper/jdev/extensions/" + ConfigurationUtil.JREBEL_EXTENSION_ID + "/jrebel/jrebel.jar";
  }

  @Override
  public List<String> getDeploymentProfilesJarUrls(Project project) {
    List<String> urls = new ArrayList<String>();
    File[] files = new File(project.getBaseDirectory(), "deploy").listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isFile() && file.getName().endsWith(".jar")) {
          try {
            urls.add(file.toURI().toURL().toString());
          }
          catch (MalformedURLException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    }
    return urls;
  }
}

package com.talnolio.jrebel.remoting.configuration.builders;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.configuration.builders.source.ConfigurationSource;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.util.PathUtil;
import com.talnolio.jrebel.remoting.util.XmlUtil;
import com.talnolio.jrebel.support.resource.virtual.pattern.AntPathPattern;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.FilenameUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Builds a new {@link Configuration} instance. Requires as input the contents of, at least; "rebel-remote.xml" and "rebel.xml";
 * the path to a project on disk; and optionally the path to a workspace on disk. The empty {@link Configuration} property is modified
 * by the {@link #build()} method. The class of this method can be associated to a builder pattern that takes the require
 * input, normalizes it and / or extracts useful data  prior the build process.
 */
public class ConfigurationBuilder {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance( ConfigurationBuilder.class );
  private static final Log log = Log.getInstance( ConfigurationBuilder.class );

  private final File projectPath;
  private final File workspacePath;
  private final ConfigurationSource rebelXml;
  private final ConfigurationSource rebelRemoteXml;

  /**
   * Creates an instance of a configuration builder.
   *
   * @param rebelXml        the remoting XML configuration file configuration
   * @param rebelRemoteXml  the remote XML configuration file configuration
   * @param projectRoot     the path to a project on disk
   * @param workspaceRoot   the path to a workspace on disk
   */
  public ConfigurationBuilder(
      @NotNull ConfigurationSource rebelXml,
      @NotNull ConfigurationSource rebelRemoteXml,
      @NotNull File projectRoot,
      @Nullable File workspaceRoot
  ) {
    consoleLog.debug("Constructing remote configuration: " +
                     " rebelXml[" + rebelXml + "]" +
                     " rebelRemoteXml[" + rebelRemoteXml + "]" +
                     " projectRoot[" + projectRoot + "]" +
                     " workspaceRoot[" + workspaceRoot + "]");

    // Err on the safe side and reduce any potential errors
    if( rebelXml == null ) {
      throw new IllegalArgumentException("rebelXml is required");
    }
    if( rebelRemoteXml == null ) {
      throw new IllegalArgumentException("rebelRemoteXml is required");
    }
    if( projectRoot == null ) {
      throw new IllegalArgumentException("projectRoot is required");
    }

    File _projectPath;
    File _workspacePath;
    try {
      _workspacePath = (workspaceRoot != null) ? workspaceRoot.getCanonicalFile() : null;
      _projectPath = projectRoot.getCanonicalFile();
    } catch( IOException e ) {
      throw new RuntimeException(e);
    }

    this.rebelXml = rebelXml;
    this.rebelRemoteXml = rebelRemoteXml;
    this.workspacePath = _workspacePath;
    this.projectPath = _projectPath;
  }

  /**
   * Builds a new {@code Configuration} instance. It parses the configuration sources to identify the
   * different properties that will be set.
   *
   * @return a new {@code Configuration} instance.
   */
  @NotNull
  public Configuration build() {
    Configuration configuration = new Configuration();

    parseRebelRemote(configuration);
    parseRebelXml(configuration);

    return configuration;
  }

  /**
   * Loads the "rebel-remote" properties into the supplied configuration object.
   *
   * @param configuration the {@code Configuration} instance
   */
  private void parseRebelRemote(@NotNull Configuration configuration) {
    consoleLog.debug("Parsing '" + rebelRemoteXml.getPathDescription() + "'");

    try {
      String content = rebelRemoteXml.getContent();
      XMLElement root = XmlUtil.parse( content );
      XMLElement id = XmlUtil.getChildElement( root, "id" );
      if( id == null ) {
        // Fail early
        throw new IllegalStateException("ID attribute missing from rebel-remote.xml");
      }

      configuration.setRemoteId(id.getContent());

      consoleLog.debug("Parsed '{}' content:\n id: {}", rebelRemoteXml.getPathDescription(), configuration.getRemoteId());
    } catch( Exception e ) {
      throw new ConfigurationError("Error parsing rebel-remote.xml from " + rebelRemoteXml.getPathDescription(), e);
    }
  }

  /**
   * Parses the contents of the "rebel.xml" source into the supplied configuration object.
   *
   * @param configuration the {@code Configuration} property associated with the project itself.
   */
  private void parseRebelXml(@NotNull Configuration configuration) {
    logSourceContent(rebelXml);
    try {
      parseRebelXml( rebelXml.getContent(), configuration );
    } catch( IOException e ) {
      throw new ConfigurationError("Failed to open rebel.xml from " + rebelXml.getPathDescription(), e);
    } catch( XMLParseException e ) {
      throw new ConfigurationError("Failed to parse rebel.xml from " + rebelXml.getPathDescription(), e);
    }
  }

  /**
   * Logs a configuration source to the console log.
   *
   * @param source the {@code ConfigurationSource} being printed to the console.
   */
  private void logSourceContent(@NotNull ConfigurationSource source) {
    consoleLog.debug("Using source {}", source);
  }

  /**
   * Parses the contents of a "rebel.xml" passed in as a string, to identify the movable pieces.
   *
   * @param rebelXmlContent the contents of the "rebel.xml" file
   * @param configuration the {@code Configuration} to load the movable pieces
   * @throws IOException if there is an error parsing the XML
   */
  private void parseRebelXml(@NotNull String rebelXmlContent, @NotNull Configuration configuration) throws IOException {
    XMLElement xml = XmlUtil.parse(rebelXmlContent);
    if ( !"application".equals(xml.getName()) ) {
      throw new ConfigurationError("Invalid rebel.xml");
    }

    XMLElement classpath = XmlUtil.getChildElement(xml, "classpath");
    if ( classpath != null ) {
      configuration.setClassPaths( readClasspath(classpath) );
    }

    XMLElement web = XmlUtil.getChildElement(xml, "web");
    if ( web != null ) {
      configuration.setWebPaths( readWeb(web) );
    }

    XMLElement war = XmlUtil.getChildElement(xml, "war");
    if ( war != null ) {
      throw new ConfigurationError( unsupportedElementText("war") );
    }
  }

  /**
   * Reads the classpath element in the rebel.xml and builds the resulting {@code Dir} object
   *
   * @param classpath the {@code XMLElement} associated with the classpath
   * @return {@code Dir} object specifying the contents of the classpath.
   * @throws IOException if there is an error reading the classpath
   */
  @NotNull
  private List<Dir> readClasspath(@NotNull XMLElement classpath) throws IOException {
    List<Dir> dirs = new ArrayList<Dir>();
    XMLElement[] dirNodes = XmlUtil.getChildElements(classpath, "dir");
    // used for rejecting duplicate entries in an non-order-aware context
    Set<Dir> dirsSet = new HashSet<Dir>();
    for ( XMLElement dirNode : dirNodes ) {
      Dir dir = readDirEntry(dirNode, ResType.classpath, "");
      if ( dir != null ) {
        boolean duplicate = dirsSet.contains(dir);
        if ( duplicate ) {
          consoleLog.warn("Duplicate path in rebel.xml: '{}'. Ignoring the duplicate.", dirNode.getAttribute("name"));
        } else {
          dirs.add(dir);
          dirsSet.add(dir);
          log.info("Found classpath dir '{}' for project '{}'", dir.getAbsolutePath(), projectPath);
        }
      }
    }
    // only plain dir entries are permitted under the classpath element
    for ( String childName : new String[]{"dirset", "jar", "jarset"} ) {
      if ( XmlUtil.getChildElements(classpath, childName).length > 0 ) {
        throw new ConfigurationError( unsupportedElementText(childName) );
      }
    }
    return dirs;
  }

  /**
   * Helper message formatting for unsupported combinations of XML elements.
   * @param elementName name of the element
   * @return the formatted message
   */
  @NotNull
  private static String unsupportedElementText(String elementName) {
    return String.format("JRebel Remoting does not support '%s' in rebel.xml", elementName);
  }

  /**
   * Creates a collection of {@code Link} objects from the web element passed in as a parameter.
   * @param web the container element that is being parsed.
   * @return a list of {@code Link} objects to be consumed by the configuration.
   * @throws IOException if there is an error occurred reading the contents of the web element
   */
  @NotNull
  private List<Link> readWeb(@NotNull XMLElement web) throws IOException {
    List<Link> links = new ArrayList<Link>();

    XMLElement[] linkNodes = XmlUtil.getChildElements(web, "link");
    Set<Dir> dirsSet = new HashSet<Dir>();
    for ( XMLElement linkNode : linkNodes ) {
      Link link = new Link();
      link.target = cleanUpRemotePrefix( XmlUtil.getAttribute(linkNode, "target") );
      XMLElement[] dirNodes = XmlUtil.getChildElements(linkNode, "dir");
      for ( XMLElement dirNode : dirNodes ) {
        Dir dir = readDirEntry(dirNode, ResType.web, link.target);
        if ( dir != null ) {
          boolean duplicate = dirsSet.contains(dir);
          if ( duplicate ) {
            consoleLog.warn("Duplicate link dir path in rebel.xml: '{}'. Ignoring the duplicate.", dirNode.getAttribute("name"));
          } else {
            link.dirs.add(dir);
            dirsSet.add(dir);
            log.info("Found web dir '{}' with target '{}' for project '{}'", dir.getAbsolutePath(), link.target, projectPath);
          }
        }
      }
      if ( link.dirs.size() > 0 ) {
        links.add(link);
      }
    }

    return links;
  }

  /**
   * Normalizes a link target path to unix separators and strips its leading slash
   * @param remotePath a path which we need to strip
   * @return the normalized path without a leading slash
   */
  @NotNull
  private static String cleanUpRemotePrefix(@Nullable String remotePath) {
    remotePath = StringUtils.trimToEmpty( remotePath );
    remotePath = FilenameUtils.normalizeNoEndSeparator(remotePath);
    String unixRemotePath = FilenameUtils.separatorsToUnix(remotePath);
    if ( unixRemotePath == null ) {
      return "";
    }
    if ( unixRemotePath.startsWith("/") ) {
      unixRemotePath = unixRemotePath.substring(1);
    }
    return unixRemotePath;
  }

  /**
   * Reads the "name" attribute of the {@code XMLElement} entry. This expands a leading variable and does some very basic
   * validation of the path.
   *
   * @param dirNode the {@code XMLElement} that is being evaluated
   * @param resType {@code ResType} The type of resource being used
   * @param linkPath the link target the directory belongs to
   * @return {@code Dir} object representing the directory, or {@code null} if the path is empty or unusable
   * @throws IOException if there is an error reading the path or the underlying file system
   */
  @Nullable
  private Dir readDirEntry(@NotNull XMLElement dirNode, ResType resType, String linkPath) throws IOException {
    String rawName = dirNode.getStringAttribute("name", "");
    String path = rawName.replace('\\', '/');
    if ( path.length() == 0 ) {
      consoleLog.warn("rebel.xml contains an empty path");
      return null;
    }
    File absoluteFile;
    if ( path.startsWith("${") ) {
      int endIndex = path.indexOf('}', 2);
      if ( endIndex == -1 || endIndex == 2 ) {
        throw new ConfigurationError("Illegal variable in " + rawName);
      }

      String variable = path.substring(2, endIndex);
      String postfix = path.substring(endIndex + 1);

      File baseDir;
      if ( variable.equals("rebel.workspace.path") && workspacePath != null ) {
        baseDir = workspacePath;
      } else {
        // fetch the variable value from the JRebel configuration
        File base = null;
        String systemVariable = JRebelConfiguration.getDefault().getCustomProperty(variable);
        if (systemVariable != null){
          base = new File( systemVariable );
        } else if ( variable.startsWith("rebel.projectpath.") ) {
          consoleLog.warn("Using projectPath fallback for variable: " + variable);
          base = projectPath;
        } else if ( !"rebel.project.path".equals(variable) ) {
          // Deal with undefined variable names
          consoleLog.info("Warning! Undefined variable in rebel.xml: ${" + variable + "} is not defined in JVM arguments or in jrebel.properties. " +
                          "Replacing with full path to IDE project root. If that was intended, consider using variable ${rebel.project.path} instead.");
        }
        if (base == null) {
          base = projectPath;
        }
        baseDir = base;
      }
      consoleLog.info("Expanding ${" + variable + "} to '" + baseDir.getAbsolutePath() + "'");

      if ( postfix.startsWith("/") ) {
        postfix = postfix.substring(1);
      }
      File file = new File(baseDir, postfix);
      absoluteFile = file.getCanonicalFile();

      if ( !isExistingDirectory(absoluteFile) ) {
        consoleLog.warn("Directory '" + absoluteFile + "' defined in rebel.xml was not found!");
      }
    } else {
      if (
        path.length() > 1 &&
        path.substring(1, 2).equals(":") &&
        projectPath.getPath().startsWith("/")
      ) {
        consoleLog.warn("Your filesystem seems to use unix style filenames, but rebel.xml contains the following path: '" + path + "'");
        return null;
      }
      File file = new File(path);
      absoluteFile = file.getCanonicalFile();
      if ( !isExistingDirectory(absoluteFile) ) {
        consoleLog.warn("Directory '" + absoluteFile + "' defined in rebel.xml was not found!");
      }
    }

    String[] includes = collectAttributeValues(dirNode, "include", "name");
    String[] excludes = collectAttributeValues(dirNode, "exclude", "name");

    AntPathPattern pathPattern = new AntPathPattern(includes, excludes, false);

    return new Dir(absoluteFile, pathPattern, PathUtil.calculateRelativePath(projectPath, absoluteFile), resType, linkPath);
  }

  @NotNull
  private String[] collectAttributeValues(@NotNull XMLElement dir, @NotNull String nodeName, @NotNull String attribute) {
    XMLElement[] nodes = XmlUtil.getChildElements(dir, nodeName);
    List<String> values = new ArrayList<String>();
    for ( XMLElement node : nodes ) {
      String include = XmlUtil.getAttribute(node, attribute);
      if ( include != null ) {
        values.add(include);
      }
    }
    return values.toArray( new String[values.size()] );
  }

  private boolean isExistingDirectory(@NotNull File file) {
    return file.exists() && file.isDirectory();
  }
}

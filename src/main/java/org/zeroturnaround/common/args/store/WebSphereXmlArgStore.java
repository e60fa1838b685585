/*
 * Edits the generic JVM arguments held in a WebSphere server XML file. The constructor loads the
 * file, finds the single jvmEntries element and its genericJvmArguments attribute, and wraps the
 * attribute text in a StringArgStore with short file name formatting. Both apply and preview
 * delegate the string edit to that store. apply then writes the file, while preview returns the
 * serialized document.
 */
package org.zeroturnaround.common.args.store;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.common.xml.search.DomNamePredicate;
import org.zeroturnaround.common.xml.search.DomSearcher;

public class WebSphereXmlArgStore extends CompositeArgStore<String> implements IPersistentArgStore, ITransientArgStore<String> {
    private static final ArgFormatter ARG_FORMATTER = ArgFormatter.SHORT_FILE_NAMES;
    
    private final File serverXmlFile;
    private final Document serverXml;
    private final Node jvmArgsAttribute;

    public WebSphereXmlArgStore(File serverXmlFile) {
        super(null);
        this.serverXmlFile = serverXmlFile;
        this.serverXml = XmlUtil.loadXmlFile(serverXmlFile);
        this.jvmArgsAttribute = getGenericJvmArgumentsAttribute(serverXml);
        String originalArgsString = jvmArgsAttribute.getNodeValue();
        this.original = new StringArgStore(originalArgsString, ARG_FORMATTER, false);
    }

    public void apply(ArgChanges changes) {
        String newArgsString = original.preview(changes);
        // The file is rewritten only when the edited string differs from the original text, so a
        // change that alters nothing leaves the file untouched.
        if (!newArgsString.equals(((StringArgStore) original).original())) {
            jvmArgsAttribute.setNodeValue(newArgsString);
            XmlUtil.writeXmlFile(serverXml, serverXmlFile);
        }
    }

    public String preview(ArgChanges changes) {
        String newArgsString = original.preview(changes);
        // The new value is set on the loaded document in memory so that the returned XML shows it;
        // the file is not written here.
        jvmArgsAttribute.setNodeValue(newArgsString);
        return XmlUtil.writeXmlToString(serverXml);
    }

    private static Node getGenericJvmArgumentsAttribute(Node document) {
        List<Node> nodes = DomSearcher.findRecursively(document, new DomNamePredicate("jvmEntries"));
        // Both zero matches and more than one raise an exception, since the attribute must come
        // from exactly one element.
        if (nodes.size() != 1) {
            throw new RuntimeException("<jvmEntries> XML node not found or not unique!");
        }
        return nodes.get(0).getAttributes().getNamedItem("genericJvmArguments");
    }
}

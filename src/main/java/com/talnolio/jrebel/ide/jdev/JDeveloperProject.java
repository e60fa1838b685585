/*
 * Adapts a JDeveloper project to the common IdeModule model. Storage comes from the project's
 * preferences and is built once in the constructor. Whether JRebel and remote support are enabled
 * depends on which rebel XML files RebelXmlUtil finds for the project.
 */
package com.talnolio.jrebel.ide.jdev;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.ide.jdev.storage.JDeveloperStorageAdapter;
import com.talnolio.jrebel.ide.jdev.storage.PropertyStorageBackedStorage;
import com.talnolio.jrebel.ide.jdev.xml.RebelXmlUtil;

import java.io.File;

import oracle.ide.model.Project;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;

public class JDeveloperProject extends IdeModule {

    private final Project project;
    private final PropertyStorageBackedStorage storage;

    public JDeveloperProject(Project project) {
        this.project = project;
        this.storage = JDeveloperStorageAdapter.getProjectPreferencesStorage(project);
    }

    @Override
    public IdeStorage storage() {
        return storage;
    }

    @Override
    public boolean isJRebelEnabled() {
        return RebelXmlUtil.hasRebelXml(project);
    }

    @Override
    public boolean isRemoteServerSupportEnabled() {
        // Remote support also needs JRebel to be enabled, so a project with only the remote XML
        // reports false.
        return isJRebelEnabled() && RebelXmlUtil.hasRebelRemoteXml(project);
    }

    @Override
    public void disableRemoteServerSupport() {
        // Every call throws UnsupportedOperationException, so callers cannot use this method to
        // switch remote support off for a JDeveloper project.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getName() {
        return getProjectName(project);
    }

    public static String getProjectName(Project project) {
        // Strips only a trailing ".jpr", so "Shop.jpr" becomes "Shop"; other labels are returned
        // unchanged.
        return StringUtils.removeEnd(project.getShortLabel(), ".jpr");
    }

    public File getBaseDirectory() {
        return new File(project.getBaseDirectory());
    }
}

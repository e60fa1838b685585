/*
 * Represents the running JDeveloper as an IdeInstance whose storage is built over JDeveloper's
 * global Preferences. create is the only way to build one, since the constructor is private.
 * getModules builds a new list on each call, wrapping every project of every open workspace in a
 * JDeveloperProject.
 */
package com.talnolio.jrebel.ide.jdev;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.ide.jdev.storage.JDeveloperStorageAdapter;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.Ide;
import oracle.ide.config.Preferences;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

import org.jetbrains.annotations.NotNull;

public class JDeveloperInstall extends IdeInstance {

    /**
     * Read once at class load: true only when the system property is "true", case ignored; absent
     * or any other value gives false.
     */
    public static boolean IS_DEV_MODE = isDevMode();

    private JDeveloperInstall(@NotNull IdeStorage storage) {
        super(storage);
    }

    public static JDeveloperInstall create() {
        return new JDeveloperInstall(JDeveloperStorageAdapter.getIdePreferencesStorage(Preferences.getPreferences()));
    }

    @Override
    public List<IdeModule> getModules() {
        List<IdeModule> projects = new ArrayList<IdeModule>();

        // With no workspaces object the result is an empty list, not null.
        if (Ide.getWorkspaces() != null) {
            for (Workspace workspace : Ide.getWorkspaces().workspaces()) {
                for (Project project : workspace.projects()) {
                    projects.add(new JDeveloperProject(project));
                }
            }
        }

        return projects;
    }

    private static boolean isDevMode() {
        return Boolean.valueOf(System.getProperty("rebel.jdeveloper.dev_mode"));
    }
}

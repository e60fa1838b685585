/*
 * Holds one JDeveloper-version-specific implementation, loaded reflectively by class name when
 * this class initializes and returned by getInstance.
 */
package com.talnolio.jrebel.ide.jdev;

import java.util.List;

import oracle.ide.model.Project;

public abstract class VersionSupport {

    private static VersionSupport impl = getImplementation();

    public abstract String getOracleHomeProperty();

    public abstract String getGriffinJarPath();

    public abstract List<String> getDeploymentProfilesJarUrls(Project project);

    private static VersionSupport getImplementation() {
        try {
            return (VersionSupport) Class.forName("com.talnolio.jrebel.VersionSupportImpl").getConstructor().newInstance();
        } catch (Exception e) {
            // Thrown during static initialization, this surfaces as ExceptionInInitializerError
            // and leaves the class unusable.
            throw new RuntimeException(e);
        }
    }

    public static VersionSupport getInstance() {
        return impl;
    }
}

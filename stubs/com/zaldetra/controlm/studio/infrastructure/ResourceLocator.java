// Stand-in for the studio infrastructure module's ResourceLocator: finds a resource on the
// classpath.
package com.zaldetra.controlm.studio.infrastructure;

import java.io.InputStream;

public class ResourceLocator {
    /** The classpath resource at path, or null if there is none. */
    public static InputStream getResource(String path) {
        return ResourceLocator.class.getClassLoader().getResourceAsStream(path);
    }
}

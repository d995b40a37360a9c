// Stand-in for the host's admin tool class: reads a service's admin jar in the working directory.
package us.ihmc.admintool.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import nlk.resio.PrivServer;

public class AdminUtil {

    public static String getVersion(String jar) throws IOException {
        File file = new File(PrivServer.getWorkingDirectory(), jar);
        if (!file.exists()) {
            return null;
        }
        JarFile jarFile = new JarFile(file);
        Manifest manifest = jarFile.getManifest();
        jarFile.close();
        return manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
    }

    public static byte[] getGui(String jar, String className) throws IOException {
        File file = new File(PrivServer.getWorkingDirectory(), jar);
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }
}

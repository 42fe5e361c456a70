/*
 * Pairs a caller-given component name with the api_version read from version.properties.
 */
package oracle.pgx.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The version of a component, read from the version resource.
 */
public class VersionInfo {

  private String component;
  private String apiVersion;

  private VersionInfo() {
  }

  public VersionInfo(String component, String apiVersion) {
    this.component = component;
    this.apiVersion = apiVersion;
  }

  public static VersionInfo getInstance(String component) {
    Properties versions = new Properties();
    // The resource name is resolved next to this class's package; a missing resource gives a null
    // stream, and load then throws NullPointerException rather than the IOException handled below.
    try (InputStream in = VersionInfo.class.getResourceAsStream("version.properties")) {
      versions.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // A file without the api_version key gives a null apiVersion.
    return new VersionInfo(component, versions.getProperty("api_version"));
  }

  public String getApiVersion() {
    return apiVersion;
  }
}

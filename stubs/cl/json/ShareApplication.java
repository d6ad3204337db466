// Stand-in for react-native-share's cl.json.ShareApplication: the application names the FileProvider
// authority the share module uses.
package cl.json;

public interface ShareApplication {
    String getFileProviderAuthority();
}

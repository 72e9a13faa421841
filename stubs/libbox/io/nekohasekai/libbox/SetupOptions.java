// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

public class SetupOptions {
    private String basePath;
    private String workingPath;
    private String tempPath;
    private boolean fixAndroidStack;
    private long logMaxLines;
    private boolean debug;

    public String getBasePath() { return basePath; }
    public void setBasePath(String value) { basePath = value; }
    public String getWorkingPath() { return workingPath; }
    public void setWorkingPath(String value) { workingPath = value; }
    public String getTempPath() { return tempPath; }
    public void setTempPath(String value) { tempPath = value; }
    public boolean getFixAndroidStack() { return fixAndroidStack; }
    public void setFixAndroidStack(boolean value) { fixAndroidStack = value; }
    public long getLogMaxLines() { return logMaxLines; }
    public void setLogMaxLines(long value) { logMaxLines = value; }
    public boolean getDebug() { return debug; }
    public void setDebug(boolean value) { debug = value; }
}

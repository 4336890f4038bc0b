/*
 * Stand-in for the camera chip vendor's listing client (tw.com.a_i_t.IPCamViewer), which no
 * registry serves: a small working replacement with the members the app calls, written from its
 * callers. It fetches the camera's file listing one page at a time:
 *   <cgi url>?action=dir&property=<directory>&format=<format>&count=<n>&from=<k>&camid=<id>
 * answered with <file><name>/path</name><format/><size/><time>yyyy-MM-dd HH:mm:ss</time></file>
 * entries and <amount>entries in this page</amount>.
 */
package tw.com.a_i_t.IPCamViewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class FileBrowser {

    private static final int TIMEOUT_MILLIS = 5000;

    private final URL mUrl;
    private final int mCount;
    private List<FileNode> mFileList = new ArrayList<>();
    private boolean mCompleted = false;

    /** url: the camera's CGI address; count: entries asked for per page. */
    public FileBrowser(URL url, int count) {
        mUrl = url;
        mCount = count;
    }

    /**
     * Fetches the page that starts at entry from and returns where the next page starts. The
     * listing is complete after a page with fewer than count entries, or when the camera does not
     * answer (then the page is empty and from is returned unchanged).
     */
    public int retrieveFileList(int camId, String directory, FileNode.Format format, int from) {
        List<FileNode> page = new ArrayList<>();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(mUrl + "?action=dir&property=" + URLEncoder.encode(directory, "UTF-8")
                    + "&format=" + format.name() + "&count=" + mCount + "&from=" + from + "&camid=" + camId);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            InputStream in = conn.getInputStream();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            in.close();
            NodeList files = doc.getElementsByTagName("file");
            for (int i = 0; i < files.getLength(); i++) {
                Element file = (Element) files.item(i);
                page.add(new FileNode(text(file, "name"), FileNode.Format.of(text(file, "format")),
                        Long.parseLong(text(file, "size")), text(file, "time")));
            }
            NodeList amount = doc.getElementsByTagName("amount");
            int entries = amount.getLength() > 0 ? Integer.parseInt(amount.item(0).getTextContent().trim()) : page.size();
            mFileList = page;
            mCompleted = entries < mCount;
            return from + entries;
        } catch (Exception e) {
            e.printStackTrace();
            mFileList = page;
            mCompleted = true;
            return from;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    /** The entries of the last page fetched; empty, never null. */
    public List<FileNode> getFileList() {
        return mFileList;
    }

    public boolean isCompleted() {
        return mCompleted;
    }
}

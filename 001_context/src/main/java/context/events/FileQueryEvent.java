package context.events;

import context.tomcat.ContextObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Queries all files the web application exposes. Generates an event containing a string list.
 * Builds a list of all files in the WebApp directory (including subfolders, etc).
 * Also finds servlet mappings from web.xml and includes those.
 */

public class FileQueryEvent extends StringListEvent {

    /**
     * Uses the platform separator because it is compared with the paths getFileList builds, e.g.
     * "WEB-INF/web.xml" on Unix.
     */
    public static final String MAPPINGS_FILE = "WEB-INF" + File.separator + "web.xml";
    public static final String MAPPINGS_XPATH = "/web-app/servlet-mapping/url-pattern";

    public FileQueryEvent(ContextObject ctx) {
        super(null, "File_List");
        // Get all files in the webapp directory...
        String basePath = ctx.getRealPath("/");
        List<String> filesfound = new ArrayList<String>();
        // Paths come out relative only if basePath ends with a separator: base "/app/" and file
        // "/app/a/b.jsp" give "a/b.jsp". The web.xml match and the META-INF/WEB-INF prefix checks
        // rely on that form.
        getFileList(basePath, basePath, filesfound);
        // Now, get a list of the servlet mappings so we can explicitly include those paths...
        for (String f : filesfound) {
            // web.xml itself is never listed; only its url-pattern values are added.
            if (f.equals(MAPPINGS_FILE)) {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // Do not resolve external entities or DTDs
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    // setFeature throws ParserConfigurationException if the parser does not know a
                    // feature, so the mappings are skipped through the catch below.
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    factory.setExpandEntityReferences(false);
                    DocumentBuilder b = factory.newDocumentBuilder();
                    Document doc = b.parse(new File(basePath + f));
                    XPath xPath =  XPathFactory.newInstance().newXPath();
                    // The factory is not namespace-aware, so these unprefixed names match whether
                    // or not web.xml declares a default namespace.
                    NodeList nodes = (NodeList) xPath.evaluate(MAPPINGS_XPATH, doc.getDocumentElement(),
                            XPathConstants.NODESET);
                    for (int i=0; i<nodes.getLength(); i++) {
                        strings.add(nodes.item(i).getTextContent());
                    }
                } catch (ParserConfigurationException |SAXException | IOException | XPathExpressionException e) {
                    // A parse failure drops only the mappings; the other files are still listed.
                    continue;
                }
            } else if (!f.startsWith("META-INF") && !f.startsWith("WEB-INF")){
                // Skip the META-INF and WEB-INF directories.
                strings.add(f);
            }
        }
    }


    /**
     * Scans a directory, including subdirectories, generating a list of strings representing the filenames
     * of all files found in this directory, relative to the base directory.
     * @param dir The directory to enumerate.
     * @param startdir The base directory we are enumerating. Filenames added to the files list will truncate this path.
     * @param files A list of filenames found in the directory. Must not be null.
     */
    private static void getFileList(String dir, String startdir, List<String> files) {
        File directory = new File(dir);
        // listFiles returns null for an unreadable or non-directory path, and that branch is then
        // skipped.
        File[] myfiles = directory.listFiles();
        if(myfiles != null){
            for (File f : myfiles) {
                if(f.isDirectory()){
                    getFileList(f.toString(), startdir, files);
                }else{
                    // replace removes every occurrence of startdir in the path, not only the
                    // leading one.
                    files.add(f.toString().replace(startdir, ""));
                }
            }
        }
    }
}

/*
 * Wraps an XML DOM and reads route data from it. The one-string constructor parses XML already in
 * memory and keeps the Document for the route getters. These read a travel time, a distance and
 * two kinds of point list: one from a single delimited text node, the other from per-step location
 * elements. The protected constructor instead fetches XML from a URL and turns each node with a
 * given name into a String array of child-element texts, kept in elements. Tag names and log text
 * come from decode; parse failures are logged, not thrown, and leave document null.
 */
package fenronor.pd.service.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser
{
  /**
   * Only the URL constructor sets this and elementNames; the other constructors leave them null
   * and elements empty.
   */
  private String nodeName;
  private String[] elementNames;
  /**
   * One array per matched node, with entries in elementNames order.
   */
  private ArrayList<String[]> elements = new ArrayList<String[]>();
  /**
   * Null after the no-argument constructor, a null string or a parse failure; each route getter
   * checks it and then returns 0 or an empty list.
   */
  private Document document;

  private static final byte encodedStrings[] = {114, 4, 93, 68, 16,-14, 7, 22,-16, 22,-2,
      -3, 16, 1, 13, 0,-5, 4, 24,-8, 16, 3,-16, 6, 33,-12,-12, 4, 19,-8, 8,-1, 6, 20,-7, 5, 2,
      19, 0, 0, 18,-14, 20,-9, 4, 20,-6, 3, 12, 16, 6, 49,-43,-12,-13, 15, 0, 12, 76,-32,-46,
      26,-8, 16,-10, 16,-1, 6, 83,-24, 34,-4, 15, 10,-8, 2, 17, 7,-14, 16,-1, 6, 12, 3,-37, 5,
      3, 21, 74,-82, 19,-6, 17, 77,-75, 20,-12, 4, 15, 0, 12, 76,-83, 16, 6, 81, 4, 24,-12, 3,
      26,-8, 2, 17, 7,-14, 16,-1, 6};

  private static int cipherKey = 201;

  public XmlParser() {
  }

  public XmlParser(String xmlRecords) {
    DocumentBuilderFactory dbf;
    DocumentBuilder db;
    ByteArrayInputStream is;
    try {
      // Null input leaves document null without logging.
      if (xmlRecords == null) { return; };
      is = new ByteArrayInputStream(xmlRecords.getBytes());
      dbf = DocumentBuilderFactory.newInstance();
      db = dbf.newDocumentBuilder();
      document = db.parse(is);
      if (document == null) return;
      // Merges adjacent text nodes, so getFirstChild in the getters returns the whole text value.
      document.getDocumentElement().normalize();
    } catch (IOException e) {
      // All four catches log the same tag and message with the exception appended; the object is
      // still built.
      Log.i(decode(-encodedStrings[5],encodedStrings[68]+1,encodedStrings[93]+1), decode(encodedStrings[15],encodedStrings[7],encodedStrings[7]|0x29)+e);
    } catch (SAXException e) {
      Log.i(decode(-encodedStrings[5],encodedStrings[68]+1,encodedStrings[93]+1), decode(encodedStrings[15],encodedStrings[7],encodedStrings[7]|0x29)+e);
    } catch (ParserConfigurationException e) {
      Log.i(decode(-encodedStrings[5],encodedStrings[68]+1,encodedStrings[93]+1), decode(encodedStrings[15],encodedStrings[7],encodedStrings[7]|0x29)+e);
    } catch (NullPointerException e) {
      Log.i(decode(-encodedStrings[5],encodedStrings[68]+1,encodedStrings[93]+1), decode(encodedStrings[15],encodedStrings[7],encodedStrings[7]|0x29)+e);
    }
  }


  public Document getDocument() {
    return document;
  }

  /**
   * An inner, non-static class, so each point holds a reference to the XmlParser that made it; the
   * getters supply that instance implicitly.
   */
  public class RoutePoint {
    public RoutePoint(double latitude, double longitude) {
      lat=latitude;
      lon=longitude;
    }
    public double lat;
    public double lon;
  }

  public int getRouteTravelTime() {
    String strTravelTime = null;
    int ret = 0;
    if (document != null) {
      NodeList nlTime = document.getElementsByTagName(decode(encodedStrings[14],cipherKey>>>1,106));
      
      // A reply without the tag, such as an error, gives 0.
      if (nlTime.getLength() > 0) {
        strTravelTime = nlTime.item(0).getFirstChild().getNodeValue();
        // Non-integer text throws NumberFormatException, which is not caught here.
        ret = Integer.valueOf(strTravelTime);
      }
    }
    return ret;
  }

  public List<RoutePoint> getYOURSRouteElements() {
    List<RoutePoint> points = new ArrayList<RoutePoint>();
    String strPoints = null;
    if (document != null) {
      // No length check here: with no matching tag item(0) is null and the chained call throws
      // NullPointerException.
      if ((strPoints = (document.getElementsByTagName(decode(encodedStrings[48],cipherKey&0x17e,cipherKey&0x17e|0x11)).item(0).getFirstChild().getNodeValue())) != null) {
        // The text is split into tokens on one separator set, and each token is cut at its first
        // occurrence of a second separator; tokens without it are skipped.
        StringTokenizer st = new StringTokenizer(strPoints, decode(encodedStrings[7],102,encodedStrings[15]));
        for (;st.hasMoreTokens();) {
          String token = st.nextToken();
          int c = -1;
          if ((c = token.indexOf(decode(encodedStrings[7],102, encodedStrings[70]))) != -1) {
            String lat = token.substring(0, c);
            String lon = token.substring(c + 1);
            points.add(new RoutePoint(new Double(lon).doubleValue(), new Double(lat).doubleValue()));
          }
        }
      }
    }
    return points;
  }

  public double getYOURSDistance() {
    double ret = 0;
    String sDist = null;
    if (document != null) {
      if ((sDist = document.getElementsByTagName(decode(encodedStrings[55],91,90)).item(0).getFirstChild().getNodeValue()) != null) {
        ret = Double.valueOf(sDist);
      }
    }
    // Scales and rounds. Example: "12.3456" gives 12345.6, rounded to 12346, then widened back to
    // double for the return.
    return (Math.round(ret * 1000));
  }

  public List<RoutePoint> getGoogleRouteElements() {
    List<RoutePoint> points = new ArrayList<RoutePoint>();
    if (document != null) {
      // Walks down from the first element with one tag, to its first child element with a second
      // tag, to all step elements under that; each level assumes the element exists.
      Element element = (Element) document.getElementsByTagName(decode(encodedStrings[40],encodedStrings[58],104)).item(0);
      NodeList nl = element.getElementsByTagName(decode(encodedStrings[33],encodedStrings[18],98));
      element = (Element) nl.item(0);

      NodeList nlSteps = element.getElementsByTagName(decode(encodedStrings[28],62,105));
      for (int i = 0; i < nlSteps.getLength(); i++) {
        // Only the first step adds its start location, so n steps give n + 1 points: the start
        // followed by each step's end.
        if (i == 0) {
          Element step = (Element) nlSteps.item(i);
          Element start = (Element) step.getElementsByTagName(decode(-encodedStrings[43],encodedStrings[15],encodedStrings[15]|0x69)).item(0);
          Element startLocation = (Element) start.getElementsByTagName(decode(encodedStrings[33],102,98)).item(0);
          // Latitude and longitude come from two different child tags of the location element.
          String initialLat = ((Element)start.getElementsByTagName(decode(encodedStrings[33],59,98)).item(0)).getFirstChild().getNodeValue();
          String initialLon = startLocation.getFirstChild().getNodeValue();
          points.add(new RoutePoint(new Double(initialLon).doubleValue(),new Double(initialLat).doubleValue()));
        }
        Element nextLocation = (Element)((Element)nlSteps.item(i)).getElementsByTagName(decode(encodedStrings[48]-1,encodedStrings[70]+1,91)).item(0);
        Element nextLocationAttr = (Element)nextLocation.getElementsByTagName(decode(encodedStrings[33],102,98)).item(0);
        String lat = ((Element)nextLocation.getElementsByTagName(decode(encodedStrings[33],59,98)).item(0)).getFirstChild().getNodeValue();
        String lon = nextLocationAttr.getFirstChild().getNodeValue();
        points.add(new RoutePoint(new Double(lon).doubleValue(), new Double(lat).doubleValue()));
      }
    }
    return points;
  }

  /**
   * Parses the XML document at the given URL and collects, for each node with
   * the given name, the text of the given child elements.
   * 
   * @param URL
   *          the URL to the XmlFile
   * @param nodeName
   *          the name of the root node to search elements for
   * @param elementNames
   *          the names of the elements to be returned on each rootNode
   */
  protected XmlParser(String URL, String nodeName, String[] elementNames) {
    // Stored before any fetching, so the Get accessors return them even when fetching fails.
    this.nodeName = nodeName;
    this.elementNames = elementNames;
   
    URL url;
    try {
      url = new URL(URL);
    } catch (MalformedURLException e) {
      // A malformed URL is rethrown unchecked, while fetch and parse errors below are only
      // printed.
      throw new RuntimeException(e);
      
    }

    
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      // openStream does a blocking network read on the calling thread; on Android the main thread
      // rejects this, and the catch below prints it.
      Document doc = db.parse(new InputSource(url.openStream()));
      doc.getDocumentElement().normalize();
   
       
      NodeList taskList = doc.getElementsByTagName(this.nodeName);

      for (int i = 0; i < taskList.getLength(); i++) {
        Element rootNode = (Element) taskList.item(i);
        String[] content = new String[this.elementNames.length];
        for (int j = 0; j < this.elementNames.length; j++) {
          // Takes only the first matching descendant; if it is missing, el is null and the
          // exception ends the whole loop, keeping the rows already added.
          Element el = (Element) rootNode.getElementsByTagName(this.elementNames[j]).item(0);
          NodeList returnList = el.getChildNodes();
          if (returnList.item(0) != null) {
            content[j] = returnList.item(0).getNodeValue();
          }
          else {
            // An element with no children stores an empty string rather than null.
            content[j] = "";
          }
        }
        this.elements.add(content);
      }
    }
    catch (Exception e) {
      // Any failure is printed to standard output, and elements keeps the rows completed so far.
      System.out.println(decode(encodedStrings[15],encodedStrings[15]|0x39,encodedStrings[93]+1)+e);
    }

    
  }

  public String GetNodeName() {
    return nodeName;
  }

  public String[] GetElementNames() {
    return elementNames;
  }

  /**
   * Returns the field itself, so changes made by callers affect this parser.
   */
  public ArrayList<String[]> GetElements() {
    return elements;
  }
  
  // Rebuilds a string from the encoded table: each next char is derived from the previous one.
  private static String decode(int lengthOffset, int indexOffset, int seed) {
    seed = seed+10;
    byte[] b = encodedStrings;
    // Output length is 23 minus lengthOffset; the first char is seed + 10.
    byte[] tArray = new byte[23-lengthOffset];
    int index = 106-indexOffset;
    int pos = 0;
    while (true) {
      tArray[pos++] = (byte) seed;
      if (pos == tArray.length) { break; }
      // Each next value subtracts the next table byte and adds 5, reading upward from 106 minus
      // indexOffset.
      seed = seed - b[index] + 5;
      index++;
    }
    return new String(tArray,0);
  }
}

/*
 * Wraps the JDK's DOM and XPath APIs for reading XML documents. parseXml loads a document.
 * getNode, getNodeSet and getNodeTextContent each run one XPath expression against it through the
 * shared evaluate helper. convXmlToStringCut512Byte serialises a document back for error reports.
 * Every failure is logged and turned into null, so callers check for null instead of catching
 * exceptions.
 */
package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtils
{
	private static final String TAG = "dyload";

	/*
	 * @Return: the document of the xml at fileUri (e.g. "file:///path/a.xml"), or null on error.
	 */
	public static Document parseXml(String fileUri)
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			return factory.newDocumentBuilder().parse(fileUri);
		} catch (Exception e) {
			Log.e(TAG, "parseXml(): " + fileUri + " failed: " + e);
			return null;
		}
	}

	/*
	 * @Return: the trimmed text of the first node matching xpath, or null if there is none.
	 */
	public static String getNodeTextContent(Document doc, String xpath)
	{
		Node node = getNode(doc, xpath);
		// A matched node without text yields an empty string, not null. Null means either no match
		// or a failed evaluation.
		return node == null ? null : node.getTextContent().trim();
	}

	public static Node getNode(Document doc, String xpath)
	{
		return (Node) evaluate(doc, xpath, XPathConstants.NODE);
	}

	public static NodeList getNodeSet(Document doc, String xpath)
	{
		return (NodeList) evaluate(doc, xpath, XPathConstants.NODESET);
	}

	/*
	 * The xml text of doc, cut to its first 512 bytes (for error reports).
	 */
	public static String convXmlToStringCut512Byte(Document doc)
	{
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			byte[] bytes = writer.toString().getBytes(StandardCharsets.UTF_8);
			// The cut counts bytes, not characters: 600 bytes of text become the first 512, and a
			// multibyte character split at the edge decodes as a replacement character.
			return new String(bytes, 0, Math.min(bytes.length, 512), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.e(TAG, "convXmlToStringCut512Byte(): " + e);
			return null;
		}
	}

	private static Object evaluate(Document doc, String xpath, javax.xml.namespace.QName type)
	{
		try {
			// A new XPath object is made for each call, so no evaluator is shared between callers.
			XPath evaluator = XPathFactory.newInstance().newXPath();
			return evaluator.evaluate(xpath, doc, type);
		} catch (Exception e) {
			Log.e(TAG, "evaluate(): " + xpath + " failed: " + e);
			return null;
		}
	}
}

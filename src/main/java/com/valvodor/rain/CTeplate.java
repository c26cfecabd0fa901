/*
 * Turns an XML template file into a TeplatePrtObj. getTeplateData reads the file as one UTF-8
 * string and takes the first name element's text. It then cuts out the landscape and portrait
 * elements as serialized strings and parses each again for its width, height and layer elements.
 * Every helper builds a fresh DOM from the string it is given and turns parse or lookup failures
 * into null, which callers treat as "not found". Graphic and textbox layers also copy a summary
 * onto the result, so the last such layer in each section wins.
 */
package com.valvodor.rain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CTeplate {

	/**
	 * Copies in 1 KB chunks until read reports no more bytes, then closes both streams in finally,
	 * including the caller's input stream. Failures are printed, not thrown, so the file may be
	 * left partly written.
	 */
	private void copyInputStreamToFile(InputStream in, File file) {

		OutputStream out=null;

		try {
			out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			while((len=in.read(buf))>0){
				out.write(buf,0,len);
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}

		finally {
			// Ensure that the streams are closed even if there's an exception.
			try {
				if ( out != null ) {
					out.close();
				}

				in.close();
			}
			catch ( IOException e ) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * The buffer is sized from the file length and decoded as UTF-8; any failure, such as a
	 * missing file, is printed and the method returns null.
	 */
	public static String getFileContents(String filepath) {

		String response=null;
		try {
			File file = new File(filepath);
			FileInputStream fis = new FileInputStream(file);
			byte[] encoded = new byte[(int)file.length()];
			fis.read(encoded);
			fis.close();
			return new String(encoded, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Returns the value of the first child node of the itemNum-th element named field anywhere
	 * below the root, in document order. A missing element, an empty element or unparsable XML
	 * ends in a caught exception and null; for <t><w>640</w></t> with field w and index 0 the
	 * result is 640.
	 */
	public static String parseXMLString (String rawxml, String field, int itemNum) {
		String result=null;
		DocumentBuilderFactory dbf;
		DocumentBuilder db;
		Document dom;
		Element docEle;

		try {
			// get value by field
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();

			dom = db.parse(new InputSource(new StringReader(rawxml)));
			docEle = dom.getDocumentElement();


			result = docEle.getElementsByTagName(field).item(itemNum).getFirstChild().getNodeValue();


			return result;
		} catch (SAXException se) {
		} catch (Exception e) {
		}

		return result;
	}

	public static String parseXMLNode (String rawxml, String field, int itemNum) {
		String result=null;
		DocumentBuilderFactory dbf;
		DocumentBuilder db;
		Document dom;
		Element docEle;

		try {
			// get node by field
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();

			dom = db.parse(new InputSource(new StringReader(rawxml)));
			docEle = dom.getDocumentElement();


			// Unlike parseXMLString, a missing element is returned as null directly; the found
			// element is serialized with its own tags so the result can be parsed again as a
			// document.
			Node nd = docEle.getElementsByTagName(field).item(itemNum);
			if (nd == null)
				return null;
			result = nodeToString(nd).trim();


			return result;
		} catch (SAXException se) {
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Drops the XML declaration and indents the output; on a transform error whatever was written
	 * so far, possibly an empty string, is returned.
	 */
	private static String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {
			System.out.println("nodeToString Transformer Exception");
		}
		return sw.toString();
	}

	public static TeplatePrtObj getTeplateData(String filepath){
		String fileContents = getFileContents(filepath);
		String teplateName = parseXMLString(fileContents,"name",0);
		TeplatePrtObj tp = null;

		// No name element means no template, and the method returns null without reading either
		// section.
		if (teplateName!=null) {
			tp = new TeplatePrtObj();
			tp.name = teplateName;
			String landscapedata = parseXMLNode(fileContents,"landscape",0);
			TeplateLayer teplayer;


			if (landscapedata!=null) {
			    TeplateMode landscape = new TeplateMode();

				// A missing or non-numeric width or height reaches Integer.parseInt as null or bad
				// text, and the resulting exception is not caught here.
				landscape.width = Integer.parseInt(parseXMLString(landscapedata,"width",0));
				landscape.height = Integer.parseInt(parseXMLString(landscapedata,"height",0));

				int c=0;
				String layer = parseXMLNode(landscapedata,"layer",c);
				// Layers are fetched by increasing index until parseXMLNode returns null; c is
				// also passed on so attributes are read from the same element.
				while (layer!=null && layer.length()>1) {

					// fill out teplate data with data
					teplayer = TeplateLayerFromXML(layer,landscapedata,c);

					landscape.layer.add(teplayer);

					if (teplayer.type.equalsIgnoreCase("graphic") && teplayer.filename!=null) {
						tp.landscapeGraphicFileUrl = teplayer.filename;

					} else if ( teplayer.type.equalsIgnoreCase("textbox")) {
						// Stored as startx,starty,width,height,zindex, e.g. 10,20,300,200,2.
						tp.landscapeTextboxInfo = teplayer.startx + "," + teplayer.starty +
								"," + teplayer.width + "," + teplayer.height + "," + teplayer.zindex;

					}


					// Counting c before the check caps each section at 100 layers: after the layer
					// at index 99, c becomes 100 and the loop stops.
					c++;

					// drop out if too many tries
					if (c>99)
						break;

					// try to find the next layer
					layer = parseXMLNode(landscapedata,"layer",c);

				}
				tp.landscape = landscape;
			}
			String portraitdata = parseXMLNode(fileContents,"portrait",0);
			if (portraitdata!=null) {
			    TeplateMode portrait = new TeplateMode();

				portrait.width = Integer.parseInt(parseXMLString(portraitdata,"width",0));
				portrait.height = Integer.parseInt(parseXMLString(portraitdata,"height",0));

				int c=0;
				String layer = parseXMLNode(portraitdata,"layer",c);
				while (layer!=null && layer.length()>1) {

					// fill out teplate data with data
					teplayer = TeplateLayerFromXML(layer,portraitdata,c);
					portrait.layer.add(teplayer);

					if (teplayer.type.equalsIgnoreCase("graphic") && teplayer.filename!=null) {

						tp.portraitGraphicFileUrl = teplayer.filename;
					} else if ( teplayer.type.equalsIgnoreCase("textbox")) {
						tp.portraitTextboxInfo = teplayer.startx + "," + teplayer.starty +
								"," + teplayer.width + "," + teplayer.height + "," + teplayer.zindex;

					}

					c++;

					// drop out if too many tries
					if (c>99)
						break;

					// try to find the next layer
					layer = parseXMLNode(portraitdata,"layer",c);

				}
				tp.portrait = portrait;
			}
		}
		return tp;

	}

	/**
	 * getElementsByTagName searches only below the root, so the layer string cannot find its own
	 * layer element; type and zindex are therefore read by index from the enclosing section, while
	 * startx and the rest are children found in the layer string. filename stays null when absent.
	 */
	private static TeplateLayer TeplateLayerFromXML(String layer, String layerdata, int layerlevel){
		TeplateLayer teplayer = new TeplateLayer();

		teplayer.type = getXMLFieldAttribute(layerdata,"layer",layerlevel,"type");

		teplayer.zindex = Integer.parseInt(getXMLFieldAttribute(layerdata,"layer",layerlevel,"zindex"));
		teplayer.startx = Integer.parseInt(parseXMLString(layer,"startx",0));
		teplayer.starty = Integer.parseInt(parseXMLString(layer,"starty",0));
		teplayer.width = Integer.parseInt(parseXMLString(layer,"width",0));
		teplayer.height = Integer.parseInt(parseXMLString(layer,"height",0));
		teplayer.filename = parseXMLString(layer,"filename",0);

		return teplayer;
	}

	public static String getXMLFieldAttribute(String rawxml, String field, int itemNum, String attribute ) {
		String result=null;
		DocumentBuilderFactory dbf;
		DocumentBuilder db;
		Document dom;
		Element docEle;

		try {
			// get attribute value by field
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();

			dom = db.parse(new InputSource(new StringReader(rawxml)));
			docEle = dom.getDocumentElement();

			Node layerNode = docEle.getElementsByTagName(field).item(itemNum);

			NamedNodeMap attributes = layerNode.getAttributes();

			// A missing element or attribute throws NullPointerException here, which the last
			// catch turns into a null result.
			result = attributes.getNamedItem(attribute).getNodeValue();

			return result;
		} catch (SAXException se) {
		} catch (IOException ie) {
		} catch (ParserConfigurationException pe) {
		} catch (Exception e) {
		}

		return result;
	}
}

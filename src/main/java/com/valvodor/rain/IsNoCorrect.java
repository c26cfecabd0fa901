/*
 * Asks the user to confirm the phone number stored in preferences and, on Yes, writes a small XML
 * record holding the customer code and that number. onCreate loads the account, location, phone
 * and code from preferences and shows the phone. Yes calls writeXmlAutoBarcode, which serializes
 * the record into tmptext.xml and sets xmlWritten, and the screen closes with RESULT_OK only if
 * that flag is true. No closes with RESULT_CANCELED, and Back only logs. writeToLog appends XML to
 * a collected-data log, and appendXMLNode adds a user node to a parsed file and saves it to a path
 * taken from preferences.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class IsNoCorrect extends Activity {

    private Button yesButton, noButton;
    private TextView tvPhoneNo;
    private String strPhoneNo,strBarcode,account,locationid;
    private static final String TAG = "PhptoTouch - IsNoCorrect ";
    /**
     * Set by writeXmlAutoBarcode to true only after the file is written and closed; the Yes
     * handler reads it to decide whether to finish.
     */
    private boolean xmlWritten;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.isnocorrect);

        yesButton = (Button)findViewById(R.id.yesButton);
        noButton = (Button)findViewById(R.id.noButton);
        tvPhoneNo = (TextView)findViewById(R.id.phoneNoTextView);

        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        account=prefs.getString("pref_signin_account", getString(R.string.default_account));
        locationid=prefs.getString("pref_signin_locationid", getString(R.string.default_locationid));
        // The default is shown when no number was saved; it is non-empty, so it still becomes a
        // mobile element.
        strPhoneNo = prefs.getString(CDefPref.PREF_TEXT_PHONE_NO,"xxx-xxx-xxxx");
        strBarcode = prefs.getString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID,"");
        // The typed-in modes keep the customer's ids (or e-mails) under PREF_CUSTOMER_ID.
        if (strBarcode.length() == 0) strBarcode = prefs.getString(CDefPref.PREF_CUSTOMER_ID, "");
        writeToAppLog("strPhone no="+strPhoneNo+"  strBarcode="+strBarcode);
        tvPhoneNo.setText(strPhoneNo);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the code and mobile are passed, so the null email, emails, capturetime and
                // name leave those elements out.
                writeXmlAutoBarcode(account, locationid, strBarcode, null, null, null, null, strPhoneNo);
                // A failed write keeps the screen open with no result set, so Yes can be pressed
                // again.
                if (!xmlWritten) return;
                setResult(RESULT_OK);
                finish();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Because super is not called, Back does not close the screen, leaving Yes or No as the
        // ways out.
        writeToAppLog("onBackPress");
    }

    /**
     * Builds a data element holding locationid, keypw, account, optional name and capturetime,
     * code, then userdata/user with an optional mobile, then optional email and emails. Name and
     * capturetime are skipped only on null, the others also on empty. The result replaces any
     * earlier tmptext.xml.
     */
    private void writeXmlAutoBarcode(String account, String locationID, String code, String email,
                                     String emails, String capturetime, String name, String mobile){
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",true);
            // Declares UTF-8 and standalone; getBytes below uses the platform default charset,
            // which is UTF-8 on Android.
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "data");
            serializer.startTag("", "locationid");
            serializer.text(locationID);
            serializer.endTag("", "locationid");
            serializer.startTag("", "keypw");
            serializer.text("KEYPW_PLACEHOLDER");
            serializer.endTag("", "keypw");
            serializer.startTag("", "account");
            serializer.text(account);
            serializer.endTag("", "account");
            if(name != null){
                serializer.startTag("", "name");
                serializer.text(name);
                serializer.endTag("", "name");
            }
            if(capturetime != null){
                serializer.startTag("", "capturetime");
                serializer.text(capturetime);
                serializer.endTag("", "capturetime");
            }
            serializer.startTag("", "code");
            serializer.text(code);
            serializer.endTag("", "code");

            // userdata and user are always emitted, even when empty, so the structure stays the
            // same when no number is given.
            serializer.startTag("", "userdata");
            serializer.startTag("", "user");
            if(mobile != null && mobile.length()!=0){
                serializer.startTag("", "mobile");
                serializer.text(mobile);
                serializer.endTag("", "mobile");
            }
            serializer.endTag("", "user");
            serializer.endTag("", "userdata");
            if(email != null && email.length()!=0){
                serializer.startTag("", "email");
                serializer.text(email);
                serializer.endTag("", "email");
            }
            if(emails != null && emails.length()!=0){
                serializer.startTag("", "emails");
                serializer.text(emails);
                serializer.endTag("", "emails");
            }

            serializer.endTag("", "data");

            serializer.endDocument();
        } catch (Exception e) {
            // Serializer errors are rethrown unchecked and end the click handler. File write
            // errors below are printed and keep this screen open.
            throw new RuntimeException(e);
        }
        String xmlString = writer.toString();

        String xmlFilePath;
        File file = new File(getExternalFilesDir(null), "tmptext.xml");
        xmlFilePath = file.getAbsolutePath();
        // Reset before writing, so an earlier success cannot hide a failure on this call.
        xmlWritten = false;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(xmlString.getBytes());
            } finally {
                // Closing in finally releases the file even when the write fails; xmlWritten is
                // set only when both steps succeed.
                fos.close();
            }
            xmlWritten = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeToAppLog("xmlFilePath=" + xmlFilePath);
    }

    /**
     * Appends strXml framed by 'timestamp => [{' and '}]', each part separated by CRLF, to
     * log/CollectedDataFile.txt; I/O errors are printed and dropped.
     */
    private void writeToLog(String strXml) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        String dateTime = s.format(new Date());
        File file = new File(getExternalFilesDir(null), "log/CollectedDataFile.txt");
        try {
            FileOutputStream fos = new FileOutputStream(file, true);
            fos.write((dateTime + " => [{\r\n").getBytes());
            fos.write(strXml.getBytes());
            fos.write(("\r\n}]\r\n").getBytes());
            fos.close();
        } catch ( IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses tmp.xml from the external files dir, appends userdata/user/<tag> holding the number
     * under the root, and writes the whole document over the file named by two preferences, e.g.
     * 'dir' and 'a01.xml' give 'dir/a01.xml'. Parse, transform and file errors propagate to the
     * caller.
     */
    private void appendXMLNode(String tag,String strPhoneNo) throws Exception{
        writeToAppLog("appendXMLNode");
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        File xmlFile = new File(getExternalFilesDir(null), "tmp.xml");
        Document dom = db.parse(xmlFile);
        Element dataTag = dom.getDocumentElement();
        Element userdataTag = dom.createElement("userdata");
        Element userTag = dom.createElement("user");
        Element mobileEle = dom.createElement(tag);
        mobileEle.setTextContent(strPhoneNo);
        dataTag.appendChild(userdataTag);
        userdataTag.appendChild(userTag);
        userTag.appendChild(mobileEle);
        writeToAppLog("before Transformer");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String strPath = prefs.getString(CDefPref.PREF_LAST_AUTO_CREATE_BARCODE_UPLOAD_FILE_PATH,"");
        String strXmlFileName = prefs.getString("pref_last_auto_create_barcode_xml_path","");
        String strXmlFilePath = strPath+"/"+strXmlFileName;
        File file = new File(strXmlFilePath);
        FileOutputStream fos = new FileOutputStream(file);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        DOMSource source = new DOMSource(dom);
        StreamResult result = new StreamResult(fos);
        transformer.transform(source, result);
        fos.toString();
        fos.flush();
        fos.close();
        // Only the saved file is updated; a name not ending in '01.xml' just adds a note to the
        // log.
        if(!strXmlFileName.endsWith("01.xml")) {
            writeToAppLog("xml file not end with 01.xml may need update other xml file");
        }
        // The same DOM is transformed a second time, into a string used only for the log.
        StringWriter sw = new StringWriter();
        result =new StreamResult(sw);
        transformer.transform(source,result);
        String xmlString = sw.toString();
        writeToAppLog(" in appendXMLNode xmlString="+ xmlString);
    }

    /**
     * Appends a timestamped, TAG-prefixed entry plus a blank line to log/Application.log; a file
     * that cannot be opened drops the entry.
     */
    private void writeToAppLog(String msg) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ",Locale.US);
        String dateTime = s.format(new Date());
        File file = new File(getExternalFilesDir(null),"log/Application.log");
        try {
            FileOutputStream fos = new FileOutputStream(file, true);
            PrintWriter pw = new PrintWriter(fos);
            pw.println(dateTime + ": "+ TAG + msg + "\r\n");
            pw.flush();
            pw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}

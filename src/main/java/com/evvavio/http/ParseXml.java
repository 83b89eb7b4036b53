package com.evvavio.http;

import android.util.Xml;

import com.evvavio.http.bean.VigilDvr;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class ParseXml {

    /**
     * Reads the first MACAddress of the /ISAPI/System/Network/interfaces answer into the DVR's
     * serial. A reply without one, or one that is not XML, leaves the serial as it was.
     */
    public static VigilDvr getMACAddressFromXml(InputStream input, VigilDvr vigilDvr) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "MACAddress".equals(parser.getName())) {
                    vigilDvr.setSerial(parser.nextText().trim());
                    break;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return vigilDvr;
    }
}

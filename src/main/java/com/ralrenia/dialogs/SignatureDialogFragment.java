/*
 * Lets the user draw a signature on a pad inside a dialog and hands it to the rest of the app as
 * Base64-encoded PNG text. Saving stores that text in the static AppController.signature, closes
 * the dialog and then broadcasts an intent with action SIGNATURE, so a receiver reads the static
 * field once that broadcast arrives. An SVG helper rewrites a signature's size attributes to 100
 * by 100.
 */
package com.ralrenia.dialogs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.ralrenia.AppController;
import com.ralrenia.R;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SignatureDialogFragment extends DialogFragment {
    private SignaturePad signaturePad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signature_dialog, container, false);


        signaturePad = (SignaturePad) view.findViewById(R.id.signaturePad);
        TextView clearTV = (TextView) view.findViewById(R.id.clearTV);
        TextView saveTV = (TextView) view.findViewById(R.id.saveTV);

        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
            }

            @Override
            public void onClear() {
            }
        });


        clearTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });

        saveTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty pad is rejected with a toast and the dialog stays open, so nothing is
                // stored or broadcast.
                if (!signaturePad.isEmpty()) {
                    // The field is set before the broadcast is sent, which is the order a receiver
                    // relies on to find the new value.
                    AppController.signature = getSignBase64();
                    Log.e("---------modify_sign",getSignBase64());
                    dismiss();

                    Intent intent = new Intent();
                    intent.setAction("SIGNATURE");
                    // The intent carries no extras; the action string alone signals that
                    // AppController.signature holds a fresh value.
                    getActivity().sendBroadcast(intent);
                } else {
                    Toast.makeText(getActivity(), "Please Give Your Signature.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    /**
     * Parses the SVG text, sets the height and width attributes of the first svg element to 100
     * and serialises the document back; for example width="300" height="150" becomes width="100"
     * height="100". A missing svg element or size attribute, or any parse error, ends in the catch
     * and yields an empty string.
     */
    private String modifySignatureSVG(String signature) {
        String signData = "";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(signature));
            Document document = builder.parse(is);
            NamedNodeMap nodeMap = document.getElementsByTagName("svg").item(0).getAttributes();
            Node height = nodeMap.getNamedItem("height");
            height.setTextContent("100");
            Node width = nodeMap.getNamedItem("width");
            width.setTextContent("100");

            TransformerFactory tranFactory = TransformerFactory.newInstance();
            Transformer aTransformer = null;
            try {
                aTransformer = tranFactory.newTransformer();
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                DOMSource domSource = new DOMSource(document);
                aTransformer.transform(domSource, result);
                signData = writer.getBuffer().toString();
            } catch (TransformerException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signData;
    }


    private String getSignBase64() {
        // Passing true asks the pad to trim blank space around the strokes, on a transparent
        // background.
        Bitmap bitmap = signaturePad.getTransparentSignatureBitmap(true);
        String result = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 90 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
            byte[] byteArrayImage = baos.toByteArray();

             // Base64.DEFAULT wraps the text in lines of 76 characters, so the string contains
             // newlines; any failure leaves result empty.
             result = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

        } catch (Exception e) {
        }
        return result;
    }

}

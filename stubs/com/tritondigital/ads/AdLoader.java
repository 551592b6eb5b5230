// Stand-in for the Triton Digital SDK: loads a VAST ad from a document or a URL and parses it into a Bundle.
package com.tritondigital.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdLoader {
    public static final int ERROR_UNREADABLE = 1;
    public static final int ERROR_NO_AD = 2;

    public interface AdLoaderListener {
        void onAdLoaded(AdLoader adLoader, Bundle ad);

        void onAdLoadingError(AdLoader adLoader, int errorCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdLoaderListener listener;

    public void setListener(AdLoaderListener listener) {
        this.listener = listener;
    }

    public void load(AdRequestBuilder request) {
        load(request.build());
    }

    /** Takes a VAST document, or the URL of one; the result reaches the listener through the main looper. */
    public void load(String vastOrUrl) {
        // The fetch and parse run on the calling thread, so this call blocks until the ad is read
        // and only the callback goes through the main looper; the Triton SDK's loader does its
        // loading in the background.
        Bundle ad = null;
        int error = 0;
        try {
            if (vastOrUrl.trim().startsWith("<")) {
                ad = parse(new ByteArrayInputStream(vastOrUrl.getBytes(StandardCharsets.UTF_8)));
            } else {
                URLConnection connection = new URL(vastOrUrl).openConnection();
                int status = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : 200;
                if (status >= 400) {
                    throw new AdException(status);
                }
                try (InputStream in = connection.getInputStream()) {
                    ad = parse(in);
                }
            }
        } catch (AdException e) {
            error = e.code;
        } catch (IOException e) {
            error = ERROR_UNREADABLE;
        } catch (Exception e) {
            error = ERROR_NO_AD;
        }
        Bundle result = ad;
        int code = error;
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (result != null) {
                listener.onAdLoaded(this, result);
            } else {
                listener.onAdLoadingError(this, code);
            }
        });
    }

    /** Drops a result not yet handed on. */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    private static Bundle parse(InputStream in) throws Exception {
        Element vast = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        if (vast.getElementsByTagName("Ad").getLength() == 0) {
            throw new AdException(ERROR_NO_AD);
        }
        Bundle ad = new Bundle();
        putText(ad, "title", vast, "AdTitle");
        putText(ad, "duration", vast, "Duration");
        NodeList mediaFiles = vast.getElementsByTagName("MediaFile");
        if (mediaFiles.getLength() > 0) {
            Element mediaFile = (Element) mediaFiles.item(0);
            if (mediaFile.hasAttribute("type")) {
                ad.putString("mime_type", mediaFile.getAttribute("type"));
            }
            ad.putString("url", mediaFile.getTextContent().trim());
        }
        NodeList companions = vast.getElementsByTagName("Companion");
        ArrayList<Bundle> banners = new ArrayList<>();
        for (int i = 0; i < companions.getLength(); i++) {
            Element companion = (Element) companions.item(i);
            Bundle banner = new Bundle();
            for (String size : new String[] {"width", "height"}) {
                if (companion.hasAttribute(size)) {
                    banner.putInt(size, Integer.parseInt(companion.getAttribute(size)));
                }
            }
            putText(banner, "url", companion, "StaticResource");
            putText(banner, "html", companion, "HTMLResource");
            banners.add(banner);
        }
        if (!banners.isEmpty()) {
            ad.putParcelableArrayList("banners", banners);
        }
        return ad;
    }

    private static void putText(Bundle bundle, String key, Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        if (nodes.getLength() > 0) {
            bundle.putString(key, nodes.item(0).getTextContent().trim());
        }
    }

    private static class AdException extends Exception {
        final int code;

        AdException(int code) {
            this.code = code;
        }
    }
}

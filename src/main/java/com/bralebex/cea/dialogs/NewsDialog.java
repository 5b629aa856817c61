/*
 * Shows one news item in a bottom sheet and records locally that it was read. setNews formats the
 * stored timestamp for display, renders the description as HTML, and loads or downloads the
 * picture. All of that sits inside one try block. It then writes a read record unless one already
 * exists.
 */
package com.bralebex.cea.dialogs;

import android.app.Activity;
import android.graphics.Point;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.News;
import com.bralebex.cea.data.NewsRead;
import com.bralebex.cea.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewsDialog extends BottomSheetDialog {

    private Activity activity;

    private News news;

    private TextView dateTextView;
    private ImageView imageView;
    private TextView detailTextView;

    public NewsDialog(Activity _activity) {
        super(_activity);

        activity = _activity;

        setContentView(R.layout.dialog_news);

        dateTextView = findViewById(R.id.dateTextView);
        imageView = findViewById(R.id.imageView);
        detailTextView = findViewById(R.id.detailTextView);
    }

    public void setNews(News news) {
        this.news = news;
        try {
            // Both formats use the device locale, so the weekday and month names in the displayed
            // short form follow the user's language.
            SimpleDateFormat dateFormatISO = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
            // If parsing throws, the description and image steps are skipped as well, because they
            // share this try block. The read marking below still runs.
            Date date = dateFormatISO.parse(news.getFecha_mysql());
            dateTextView.setText(simpleDateFormat.format(date));
            detailTextView.setText(Utils.fromHtml(news.getDescripcion()));

            // An empty file name means no image is shown. Otherwise a failed local load triggers a
            // download into the same ImageView, bounded by the display width and by 250 passed
            // through getPixels.
            if (news.getImageFileName().length() > 0) {
                int maxWidth = Utils.getDisplaySize(NewsDialog.this.getActivity()).x;
                int maxHeight = Utils.getPixels(NewsDialog.this.getActivity().getResources(), 250);
                if (!Utils.loadImage(NewsDialog.this.getActivity(), news.getImageFileName(), imageView, maxWidth, maxHeight)) {
                    Utils.downloadImage(NewsDialog.this.getActivity(), news.getImagen(), news.getImageFileName(), new Point(maxWidth, maxHeight), imageView, null);
                }
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }

        // Mark as read
        NewsRead newsRead = new NewsRead(news.getId());
        // The read record is keyed by the news id, and load returns false when none is stored. The
        // timestamp is therefore written only on the first view, and reopening the item keeps the
        // original time.
        if (!newsRead.load(Database.getInstance(getActivity()).getReadableDatabase())) {
            newsRead.setTimestamp(Utils.nowISOTimestampString());
            newsRead.save(Database.getInstance(getActivity()).getWritableDatabase());
            // The writable handle is released immediately after the single save.
            Database.getInstance(getActivity()).releaseWritableDatabase();

        }

    }

    public Activity getActivity() {
        return activity;
    }
}

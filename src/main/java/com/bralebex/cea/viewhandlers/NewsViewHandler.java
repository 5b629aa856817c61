/*
 * Shows one news item in a larger view with its title, date and image, and opens a NewsDialog for
 * it when the view is tapped. setNews fills the text and turns the stored timestamp into a
 * weekday-month-day label. It then loads the image locally or downloads it, and finally installs
 * the tap listener that captures this item.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralebex.cea.R;
import com.bralebex.cea.data.News;
import com.bralebex.cea.dialogs.NewsDialog;
import com.bralebex.cea.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewsViewHandler extends ViewHandler
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////// Variables //////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private ImageView imageView;
    private LinearLayout informationLayout;
    private TextView titleTextView;
    private TextView dateTextView;
    private News news;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// Constructor /////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public NewsViewHandler(Activity activity, View view)
    {
        super(activity);
        this.view = view;
        if (this.view == null)
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_news, null);
        imageView = this.view.findViewById(R.id.imageView);
        informationLayout = this.view.findViewById(R.id.informationLayout);
        titleTextView = this.view.findViewById(R.id.titleTextView);
        dateTextView = this.view.findViewById(R.id.dateTextView);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setNews(News news)
    {
        this.news = news;
        titleTextView.setText(news.getTitulo());
        // A null or malformed date only prints the stack trace, and the date text then stays as it
        // was.
        try
        {
            // These are the same patterns as in the list row: 24-hour input, with the abbreviated
            // weekday, month and day on output, in the default locale.
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
            Date date = inputDateFormat.parse(news.getFecha_mysql());
            dateTextView.setText(outputDateFormat.format(date));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        int pixels = Utils.getPixels(getActivity().getResources(), 100);
        // When the file name is empty, the image view is left untouched. A non-empty name is tried
        // locally first, and the download runs only when that returns false.
        if (news.getImageFileName().length() > 0)
            if (!Utils.loadImage(getActivity(), news.getImageFileName(), imageView, pixels, pixels))
                Utils.downloadImage(getActivity(), news.getImagen(), news.getImageFileName(), new Point(pixels, pixels), imageView, null);
        // Each call replaces the listener, which captures the news argument, so a tap always opens
        // the dialog for the item bound last. NewsDialog is built with the activity as its
        // context.
        view.setOnClickListener(view1 -> {
            NewsDialog dialog = new NewsDialog(getActivity());
            dialog.setNews(news);
            dialog.show();
        });
    }

}

/*
 * Shows one news item as a list row with its title, a short date and a thumbnail. The constructor
 * reuses or inflates the row and caches its children. setNews fills them, turns the stored
 * timestamp into a weekday-month-day label, and loads the image from a local file or downloads it
 * when none is found.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralebex.cea.R;
import com.bralebex.cea.data.News;
import com.bralebex.cea.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewsRowViewHandler extends ViewHandler
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////// Variables //////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private ImageView imageView;
    private TextView titleTextView;
    private TextView dateTextView;
    private News news;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// Constructor /////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public NewsRowViewHandler(Activity activity, View view)
    {
        // A given view must already contain the three ids looked up below.
        super(activity);
        this.view = view;
        if (this.view == null)
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_news_row, null);
        imageView = this.view.findViewById(R.id.imageView);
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
        // A null or malformed date prints the stack trace and leaves the date text as it was; the
        // title above is already set.
        try
        {
            // The input is a 24-hour date-time pattern. The output keeps only the abbreviated
            // weekday, the abbreviated month and the day of month, using the default locale's
            // names.
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
            Date date = inputDateFormat.parse(news.getFecha_mysql());
            dateTextView.setText(outputDateFormat.format(date));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // One value serves as width and height. An empty file name clears the image of a reused
        // row, and the download runs only when loadImage returns false.
        int pixels = Utils.getPixels(getActivity().getResources(), 100);
        // getImageFileName must not return null, since its length is read.
        if (news.getImageFileName().length() > 0)
        {
            // The download receives the same file name and size that loadImage was tried with.
            if (!Utils.loadImage(getActivity(), news.getImageFileName(), imageView, pixels, pixels))
                Utils.downloadImage(getActivity(), news.getImagen(), news.getImageFileName(), new Point(pixels, pixels), imageView, null);
        }
        else
            imageView.setImageBitmap(null);
    }

}

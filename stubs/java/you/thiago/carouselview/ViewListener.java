/*
 * Stand-in for CarouselView's page builder (you.thiago:carouselview), which no registry here
 * serves.
 */
package you.thiago.carouselview;

import android.view.View;

public interface ViewListener {
    View setViewForPosition(int position);
}

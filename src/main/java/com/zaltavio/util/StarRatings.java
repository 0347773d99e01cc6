/*
 * Sets an ImageView to a star-rating drawable chosen from a numeric rating. Each constructor does
 * all the work, so creating an instance is the call itself.
 */
package com.zaltavio.util;

import android.widget.ImageView;

import com.zaltavio.R;

public class StarRatings{
    /**
     * Rounds down to the nearest half star with inclusive lower bounds: 2.7 is below 3, so it
     * shows star_2half; 3.0 shows star_3; anything at 5 or above shows star_5.
     */
    public StarRatings(ImageView imageViewRating, Double rating){
        if(rating<0.5){
            imageViewRating.setImageResource(R.drawable.star_0);
        }else if(rating<1){
            imageViewRating.setImageResource(R.drawable.star_half);
        }else if(rating<1.5){
            imageViewRating.setImageResource(R.drawable.star_1);
        }else if(rating<2){
            imageViewRating.setImageResource(R.drawable.star_1half);
        }else if(rating<2.5){
            imageViewRating.setImageResource(R.drawable.star_2);
        }else if(rating<3){
            imageViewRating.setImageResource(R.drawable.star_2half);
        }else if(rating<3.5){
            imageViewRating.setImageResource(R.drawable.star_3);
        }else if(rating<4){
            imageViewRating.setImageResource(R.drawable.star_3half);
        }else if(rating<4.5){
            imageViewRating.setImageResource(R.drawable.star_4);
        }else if(rating<5){
            imageViewRating.setImageResource(R.drawable.star_4half);
        }else {
            imageViewRating.setImageResource(R.drawable.star_5);
        }
    }

    /**
     * Yelp buckets round up to the next half star with inclusive upper bounds: 1.2 falls in (1.0,
     * 1.5] and shows yelp_1_5_stars, while 1.0 shows yelp_1_stars. When isYelp is false, the image
     * is left unchanged.
     */
    public StarRatings(ImageView imageViewRating, Double rating, boolean isYelp){
        if(isYelp){
            if(rating<0.5){
                imageViewRating.setImageResource(R.drawable.yelp_0_stars);
            }else if(rating>=0.5 && rating<=1.0){
                imageViewRating.setImageResource(R.drawable.yelp_1_stars);
            }else if(rating>1.0 && rating<=1.5){
                imageViewRating.setImageResource(R.drawable.yelp_1_5_stars);
            }else if(rating>1.5 && rating<=2.0){
                imageViewRating.setImageResource(R.drawable.yelp_2_stars);
            }else if(rating>2.0 && rating<=2.5){
                imageViewRating.setImageResource(R.drawable.yelp_2_5_stars);
            }else if(rating>2.5 && rating<=3.0){
                imageViewRating.setImageResource(R.drawable.yelp_3_stars);
            }else if(rating>3.0 && rating<=3.5){
                imageViewRating.setImageResource(R.drawable.yelp_3_5_stars);
            }else if(rating>3.5 && rating<=4.0){
                imageViewRating.setImageResource(R.drawable.yelp_4_stars);
            }else if(rating>4.0 && rating<=4.5){
                imageViewRating.setImageResource(R.drawable.yelp_4_5_stars);
            }else if(rating>4.5){
                imageViewRating.setImageResource(R.drawable.yelp_5_stars);
            }else{
                // Only NaN reaches here, because every comparison above is false for it.
                imageViewRating.setImageResource(R.drawable.yelp_5_stars);
            }
        }
    }
}

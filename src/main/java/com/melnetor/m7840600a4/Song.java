/*
 * Holds one history row: a title, an artist, two artwork URLs and a time, all set once by the
 * constructor.
 */
package com.melnetor.m7840600a4;

public class Song {
    String title;
    String artist;
    String imageUrl;
    String bigImageUrl;
    String time;

    Song(String title,String artist,String imageUrl,String bigImageUrl,String time){
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}

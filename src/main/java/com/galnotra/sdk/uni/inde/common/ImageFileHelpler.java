/*
 * Merges a photo file with an optional watermark image from the app's assets, saves the result as
 * a PNG in the external cache and opens a share chooser for it. All of this runs on a newly
 * started thread, so the caller gets no result or completion signal. The Activity supplies the
 * assets, the cache directory and startActivity. A photo that cannot be decoded or a failed write
 * ends the work silently, while a missing watermark only drops the watermark.
 */
package com.galnotra.sdk.uni.inde.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageFileHelpler {


    /**
     * waterMarkName is an asset path, and null means no watermark; imagePath must be a decodable
     * image file.
     */
    public  static void  shareImage( Activity activity , String imagePath ,String waterMarkName ){

        new Thread(new Runnable() {
            @Override
            public void run() {

                Bitmap waterMark = null;
                if (waterMarkName == null ){
                    waterMark = null ;
                } else {
                    AssetManager assetManager = activity.getResources().getAssets();
                    InputStream is = null;

                    // If the asset cannot be opened or decoded, waterMark stays null and the photo
                    // is still shared without it.
                    try {
                        is = assetManager.open(waterMarkName);
                        waterMark = BitmapFactory.decodeStream(is);
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (waterMark == null ){
                    Log.i("ImageFileHelpler","share lilith_inde_water_mark is null");
                }

                // decodeFile returns null for a missing or unreadable file, which ends the share
                // with only a log line.
                Bitmap  photo = BitmapFactory.decodeFile( imagePath);
                if (photo == null ){
                    Log.i("ImageFileHelpler","share background is null");
                    return;
                }

                // 创建一个矩形区域 注：需要根据底图的大小去分配矩形（相片的宽度和高度）
                int width = photo.getWidth() ;
                int height =  photo.getHeight() ;

                int waterMarkWidth = 0 ;
                int waterMarkHeight = 0 ;
                if ( waterMark != null ){
                    waterMarkWidth = waterMark.getWidth(); //定义水印的宽和高
                    waterMarkHeight = waterMark.getHeight();
                }


                // Width is the larger of the two widths; height is the photo height plus the
                // watermark height scaled to the photo width. Example: photo 1000x800 and
                // watermark 500x100 give scale 2 and a 1000x1000 canvas. Checking waterMarkHeight
                // against 0 also avoids dividing by a zero watermark width when there is no
                // watermark.
                Bitmap bitmap = Bitmap.createBitmap(
                        ( width > waterMarkWidth )? width : waterMarkWidth,   // 宽度
                        (waterMarkHeight == 0  )? height :  (int)( height + ((float)waterMarkHeight * width / (float)waterMarkWidth ) ),  // 高度
                        Bitmap.Config.ARGB_8888 // 图片质量
                );

                //开始往上绘制底图 ...
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(photo, 0, 0, null);

                if ( waterMark != null ) {
                    Matrix scaleMatrix = new Matrix();
                    // The same factor on both axes keeps the watermark's aspect ratio while
                    // matching the photo width. With a 400-wide photo and an 800x100 watermark,
                    // the factor is 0.5 and gives 400x50, so the 800-wide canvas is left
                    // transparent on its right half.
                    scaleMatrix.postScale((float) width / (float) waterMarkWidth,
                            (float) width / (float) waterMarkWidth
                    );

                    // With a matrix, createBitmap returns a new bitmap at the scaled size, which
                    // replaces the reference to the unscaled one.
                    waterMark = Bitmap.createBitmap(
                            waterMark,      // 水印图
                            0,              // 裁剪原图X轴的起点
                            0,              // 裁剪原图Y轴的起点
                            waterMarkWidth,   // 图片的宽度
                            waterMarkHeight,  // 图片的高度
                            scaleMatrix,    // 缩放到相片的宽度
                            true            // 是否过滤
                    );

                    // Drawn at y = height, directly under the photo, into the extra height
                    // reserved above.
                    if (waterMark != null) {
                        // 水印绘制在相片下方
                        canvas.drawBitmap(
                                waterMark,
                                0,
                                height,
                                null);

                    }
                }

                canvas.save(Canvas.ALL_SAVE_FLAG) ;
                canvas.restore();

                FileOutputStream outputStream = null;
                // The fixed name means each share overwrites the previous temporary image.
                String fileName = new File(activity.getExternalCacheDir(), "tempImage.png").getPath() ;
                try {
                    outputStream = new FileOutputStream(fileName); // 保存为 png
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed write starts no share; the finally block still runs and closes the
                    // stream.
                    return;
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                //创建分享的Intent
                Uri uri = null;
                // Below Android M a plain file URI is shared; from M on, a content URI from
                // SDKFileProvider is used instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    uri = Uri.fromFile(new File(fileName));
                } else {
                    uri = SDKFileProvider.getUriForFile(activity , fileName);
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The chooser is given an empty title.
                Intent chooser = Intent.createChooser(shareIntent, "");
                activity.startActivity(chooser);

            }
        }) .start() ;
    }
}

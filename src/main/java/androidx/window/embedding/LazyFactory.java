/*
 * Builds one of 30 kinds of object on demand, chosen by the int fixed at construction: results
 * forwarded from static helpers, Paint objects for drawing text and lines, image-loader setup
 * values, a shared default value and the kotlinx.serialization serializers for the list and map
 * fields of the API models. invoke() takes no arguments, so one instance always yields the same
 * kind of result. Branches that construct an object (the Paints and serializers) return a new one
 * on each call, while forwarding branches return whatever the called method gives.
 */
package androidx.window.embedding;

import android.graphics.Color;
import android.graphics.Paint;

import androidx.window.layout.WindowInfoTracker;

import coil.ImageLoader;

import coil3.RealImageLoaderKt;
import coil3.disk.UtilsKt;
import coil3.network.ktor2.KtorNetworkFetcher;
import coil3.util.ServiceLoaderComponentRegistry;

import com.priratra.chengziqipao.BookSummary;
import com.priratra.chengziqipao.BooksResponse;
import com.priratra.chengziqipao.Episode;
import com.priratra.chengziqipao.HomeConfigBanner;
import com.priratra.chengziqipao.HomeConfigNavItem;
import com.priratra.chengziqipao.HomeConfigSection;
import com.priratra.chengziqipao.HomeConfigSectionTab;
import com.priratra.chengziqipao.HomeConfigTab;
import com.priratra.chengziqipao.ListenConfigItem;

import defaults.DefaultValue;

import kotlin.jvm.functions.Function0;

import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.LinkedHashMapSerializer;
import kotlinx.serialization.internal.StringSerializer;

/**
 * Each instance is a zero-argument factory. The code passed to the constructor picks what invoke()
 * builds, so one class serves many lazy initializers.
 */
public final class LazyFactory implements Function0 {
    // Selects which factory invoke() runs.
    public final int kind;

    /**
     * Any int is accepted and nothing checks its range; values outside 0 to 28 all behave as the
     * default branch.
     */
    public LazyFactory(int kind) {
        this.kind = kind;
    }

    /**
     * Values 0 to 28 pick a branch. Any other value, negative ones included, falls to the default
     * and yields the ListenConfigItem list serializer.
     */
    @Override
    public final Object invoke() {
        // The result depends only on the stored kind, since invoke reads nothing else from this
        // object.
        switch (this.kind) {
            // Cases 0 to 7 forward to a static method and return its result as is; what each
            // builds is decided by that method.
            case 0:
                return SafeActivityEmbeddingComponentProvider.B();
            case 1:
                return SafeActivityEmbeddingComponentProvider.h0();
            case 2:
                return SafeActivityEmbeddingComponentProvider.J();
            case 3:
                return SafeActivityEmbeddingComponentProvider.f();
            case 4:
                return SafeActivityEmbeddingComponentProvider.v();
            case 5:
                return SafeActivityEmbeddingComponentProvider.W();
            case 6:
                return SafeActivityEmbeddingComponentProvider.a0();
            case 7:
                return WindowInfoTracker.Companion.a();
            case 8:
                // The Paint branches build a new Paint on every call, so changing one returned
                // Paint never affects another.
                Paint redTextPaint = new Paint();
                // setTextSize and setStrokeWidth take pixels, so 15 here, 3 in cases 9 and 10 and
                // 32 in case 11 are not scaled for screen density.
                redTextPaint.setTextSize(15.0f);
                redTextPaint.setColor(Color.RED);
                return redTextPaint;
            case 9:
                Paint outlinePaint = new Paint();
                // STROKE draws outlines only, so shapes drawn with this Paint stay hollow and the
                // 3 px width sets the outline's thickness.
                outlinePaint.setStyle(Paint.Style.STROKE);
                outlinePaint.setStrokeWidth(3.0f);
                // Cases 10 and 11 use the same colour.
                outlinePaint.setColor(Color.BLACK);
                return outlinePaint;
            case 10:
                // No style is set, so this keeps Paint's default fill style. Only case 9 switches
                // to stroke.
                Paint linePaint = new Paint();
                linePaint.setColor(Color.BLACK);
                linePaint.setStrokeWidth(3.0f);
                return linePaint;
            case 11:
                Paint labelPaint = new Paint();
                labelPaint.setColor(Color.BLACK);
                labelPaint.setTextSize(32.0f);
                return labelPaint;
            // Cases 12 to 19 forward to static methods of the image-loading and service-loader
            // classes and hand back their results unchanged.
            case 12:
                return ImageLoader.Builder.a();
            case 13:
                return coil3.ImageLoader.Builder.f();
            case 14:
                return RealImageLoaderKt.b();
            case 15:
                return RealImageLoaderKt.a();
            case 16:
                return UtilsKt.a();
            case 17:
                return KtorNetworkFetcher.a();
            case 18:
                return ServiceLoaderComponentRegistry.a();
            case 19:
                return ServiceLoaderComponentRegistry.b();
            case 20:
                // A static field read, so each call returns whatever the field holds at that
                // moment.
                return DefaultValue.VALUE;
            // String keys paired with book-list values; LinkedHashMapSerializer decodes into a
            // LinkedHashMap, so sections keep the order the JSON lists them in.
            case 21:
                // The model classes' child serializers; each case names the class whose field it
                // serializes. HomeSnapshot: section name to its books.
                return new LinkedHashMapSerializer(StringSerializer.INSTANCE, new ArrayListSerializer(BookSummary.Companion.serializer()));
            case 22:
                // BookDetail's episodes.
                return new ArrayListSerializer(Episode.Companion.serializer());
            // Unlike its neighbours, this branch asks BooksResponse for its serializer instead of
            // building a list serializer here.
            case 23:
                return BooksResponse.childSerializer();
            case 24:
                // HomeConfig's tabs.
                return new ArrayListSerializer(HomeConfigTab.Companion.serializer());
            case 25:
                // HomeConfigNav's items.
                return new ArrayListSerializer(HomeConfigNavItem.Companion.serializer());
            case 26:
                // HomeConfigSection's tabs.
                return new ArrayListSerializer(HomeConfigSectionTab.Companion.serializer());
            case 27:
                // HomeConfigTab's banners.
                return new ArrayListSerializer(HomeConfigBanner.Companion.serializer());
            case 28:
                // HomeConfigTab's sections.
                return new ArrayListSerializer(HomeConfigSection.Companion.serializer());
            default:
                // ListenConfig's items.
                return new ArrayListSerializer(ListenConfigItem.Companion.serializer());
        }
    }
}

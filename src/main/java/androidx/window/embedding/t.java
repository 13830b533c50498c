package androidx.window.embedding;

import android.graphics.Paint;

import androidx.window.layout.WindowInfoTracker;

import coil.ImageLoader;

import coil3.RealImageLoaderKt;
import coil3.disk.UtilsKt;
import coil3.network.ktor2.KtorNetworkFetcher;
import coil3.util.ServiceLoaderComponentRegistry;

import com.priratra.chengziqipao.AudioApi$HomeSnapshot;
import com.priratra.chengziqipao.BookDetail;
import com.priratra.chengziqipao.BookSummary;
import com.priratra.chengziqipao.BooksResponse;
import com.priratra.chengziqipao.Episode;
import com.priratra.chengziqipao.HomeConfig;
import com.priratra.chengziqipao.HomeConfigBanner;
import com.priratra.chengziqipao.HomeConfigNav;
import com.priratra.chengziqipao.HomeConfigNavItem;
import com.priratra.chengziqipao.HomeConfigSection;
import com.priratra.chengziqipao.HomeConfigSectionTab;
import com.priratra.chengziqipao.HomeConfigTab;
import com.priratra.chengziqipao.ListenConfig;
import com.priratra.chengziqipao.ListenConfigItem;

import defaults.DefaultValue;

import kotlin.jvm.functions.Function0;

import serializers.KeySerializer;
import serializers.ListSerializer;
import serializers.MapSerializer;

/**
 * Each instance is a zero-argument factory. The code passed to the constructor picks what invoke()
 * builds, so one class serves many lazy initializers.
 */
public final class t implements Function0 {
    // Selects which factory invoke() runs.
    public final int b;

    public t(int i) {
        this.b = i;
    }

    /**
     * Values 0 to 28 pick a branch. Any other value, negative ones included, falls to the default
     * and yields the ListenConfigItem list serializer.
     */
    @Override
    public final Object invoke() {
        switch (this.b) {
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
                redTextPaint.setTextSize(15.0f);
                // -65536 is the ARGB int 0xFFFF0000, opaque red.
                redTextPaint.setColor(-65536);
                return redTextPaint;
            case 9:
                Paint outlinePaint = new Paint();
                outlinePaint.setStyle(Paint.Style.STROKE);
                outlinePaint.setStrokeWidth(3.0f);
                // -16777216 is the ARGB int 0xFF000000, opaque black. Cases 10 and 11 use the same
                // colour.
                outlinePaint.setColor(-16777216);
                return outlinePaint;
            case 10:
                // No style is set, so this keeps Paint's default fill style. Only case 9 switches
                // to stroke.
                Paint linePaint = new Paint();
                linePaint.setColor(-16777216);
                linePaint.setStrokeWidth(3.0f);
                return linePaint;
            case 11:
                Paint labelPaint = new Paint();
                labelPaint.setColor(-16777216);
                labelPaint.setTextSize(32.0f);
                return labelPaint;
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
                return DefaultValue.VALUE;
            case 21:
                // Reading the Companion field initializes the owning class before the serializer
                // is built. The local itself is never used, and the same holds for the cases
                // below.
                AudioApi$HomeSnapshot.Companion homeSnapshotCompanion = AudioApi$HomeSnapshot.Companion;
                return new MapSerializer(KeySerializer.INSTANCE, new ListSerializer(BookSummary.Companion.serializer()), 1);
            case 22:
                BookDetail.Companion bookDetailCompanion = BookDetail.Companion;
                return new ListSerializer(Episode.Companion.serializer());
            case 23:
                return BooksResponse.childSerializer();
            case 24:
                HomeConfig.Companion homeConfigCompanion = HomeConfig.Companion;
                return new ListSerializer(HomeConfigTab.Companion.serializer());
            case 25:
                HomeConfigNav.Companion homeConfigNavCompanion = HomeConfigNav.Companion;
                return new ListSerializer(HomeConfigNavItem.Companion.serializer());
            case 26:
                HomeConfigSection.Companion homeConfigSectionCompanion = HomeConfigSection.Companion;
                return new ListSerializer(HomeConfigSectionTab.Companion.serializer());
            case 27:
                HomeConfigTab.Companion bannerTabCompanion = HomeConfigTab.Companion;
                return new ListSerializer(HomeConfigBanner.Companion.serializer());
            case 28:
                HomeConfigTab.Companion sectionTabCompanion = HomeConfigTab.Companion;
                return new ListSerializer(HomeConfigSection.Companion.serializer());
            default:
                ListenConfig.Companion listenConfigCompanion = ListenConfig.Companion;
                return new ListSerializer(ListenConfigItem.Companion.serializer());
        }
    }
}

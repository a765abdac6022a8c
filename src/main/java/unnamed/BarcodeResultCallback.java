/*
 * Turns one barcode detection result into a nested map and emits it on the host's output,
 * returning Unit to its Kotlin caller.
 */
package unnamed;

import java.util.List;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function4;

public final class BarcodeResultCallback implements Function4 {
    public final BarcodeSink host;

    public BarcodeResultCallback(BarcodeSink host) {
        super();
        this.host = host;
    }

    @Override
    public final Object invoke(Object codes, Object imageBytes, Object imageWidth, Object imageHeight) {
        List data = (List) codes;
        byte[] bytes = (byte[]) imageBytes;
        Integer width = (Integer) imageWidth;
        Integer height = (Integer) imageHeight;
        // The emitted shape is name "barcode", the data list, and an image map of bytes, width and
        // height; width and height are widened to Double and stay null when absent.
        this.host.output.emit(MapsKt.mapOf(TuplesKt.to("name", "barcode"), TuplesKt.to("data", data),
                TuplesKt.to("image",
                MapsKt.mapOf(TuplesKt.to("bytes", bytes),
                TuplesKt.to("width", width != null ? Double.valueOf(width.intValue()) : null),
                TuplesKt.to("height", height != null ? Double.valueOf(height.intValue()) : null)))));
        return Unit.INSTANCE;
    }
}

/*
 * Plugin that makes the PDF decoder available. When extensions are registered, it adds a
 * DecoderFactory for PDFDecoder, for document data with the "pdf" extension and a magic-byte
 * condition; init, restart and reset do nothing.
 */
package com.inet.report.encode.pdf;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.encode.DecoderFactory;

/**
 * This class is the plugin for the PDF-decoder.<br>
 *<br>
 */
@PluginInfo(id = "decoder.pdf", packages = "com.inet.report.encode.pdf", dependencies = "reporting", internal = "PDFParser.jar;jbig2.jar", group = "reporting", flags = "designer", version = "24.4.315", icon = "com/inet/report/encode/pdf/structure/pluginpdf_48.png")
public class PDFDecoderPlugin implements ServerPlugin {

    @Override
    public void init( ServerPluginManager spm ) {
        // nothing to do here
    }

    @Override
    public void restart() {
        // nothing to do here
    }

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // The factory names the decoder class, so instances of PDFDecoder are created by
        // DecoderFactory, not by this plugin.
        spm.register( DecoderFactory.class, new DecoderFactory( PDFDecoder.class, DecoderFactory.DataType.DOCUMENT, "pdf",
                                                               new DecoderFactory.MagicCondition( "%25PDF" ) ) );
    }

    @Override
    public void reset() {

    }
}

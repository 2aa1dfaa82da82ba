/*
 * Registers a PDF decoder with the server plugin manager so that PDFDecoder is offered as a
 * decoder factory. The init, restart and reset callbacks are empty, so registration is this
 * plugin's only action; the annotation declares the reporting dependency and the bundled internal
 * jars.
 */
package com.inet.report.encode.pdf;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.encode.DecoderFactory;

/**
 * This is the PDF decoder plugin.
 */
@PluginInfo(id = "decoder.pdf", packages = "com.inet.report.encode.pdf", dependencies = { "reporting" }, //
        internal="PDFParser.jar;jbig2.jar", group = "reporting", //
        flags = "designer", //
        version = "22.4.195", icon = "com/inet/report/encode/pdf/structure/pluginpdf_48.png")
public class PDFDecoderPlugin implements ServerPlugin {

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // The factory pairs PDFDecoder with the DOCUMENT data type, the "pdf" name and a
        // MagicCondition on "%25PDF", and is registered under DecoderFactory.class for lookup
        // through the manager.
        spm.register(DecoderFactory.class,
                new DecoderFactory(PDFDecoder.class, DecoderFactory.DataType.DOCUMENT, "pdf", new DecoderFactory.MagicCondition("%25PDF")));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    }

}

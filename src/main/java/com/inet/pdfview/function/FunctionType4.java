package com.inet.pdfview.function;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.function.cmds.PSCmd;

import java.util.ArrayList;
import java.util.List;

/**
 * PostScript Calculator Functions<br>
 * The function is defined by a stream. In the stream are stored Postscript
 * commands which define the function. The syntax of the pdf commands is very
 * close to postscript syntax.
 *
 */
public class FunctionType4 extends PDFFunction {

    private static final long serialVersionUID = 1952510909126005703L;

    /**
     * list of commands which represents the function
     */
    private List<PSCmd> cmdList;

    /**
     * constructor of type 4 function.
     */
    protected FunctionType4() {
        super(4);
    }

    @Override
    protected void doFunction(float[] inputs, int inputOffset, float[] outputs, int outputOffset) {
        // A null output array or an empty command list is logged and leaves the outputs unchanged.
        if (outputs == null) {
            PDFParser.LOGGER.error("return value of function type 4 is not defined");
            return;
        }
        // Null when the function object was not a stream.
        if (cmdList == null) {
            PDFParser.LOGGER.error("function of type 4 contains no operators");
            return;
        }
        /*
         * copy parameters from inparameter to argList.
         */
        List<Double> functionArgs = new ArrayList<>();
        // All of inputs is pushed, first input at the bottom. calculate passes an array holding
        // exactly the domain's inputs.
        for (int i = 0; i < inputs.length; i++) {
            functionArgs.add(Double.valueOf(inputs[i]));
        }
        /*
         * modify input parameters by all commands
         */
        for (PSCmd cmd : cmdList) {
            // Each command takes the stack and returns the new one. A null result is reported
            // after the loop.
            functionArgs = cmd.exec(functionArgs);
        }
        if (functionArgs == null) {
            throw new IllegalStateException("calculation of type 4 function failed");
        }
        // The stack must end with exactly as many values as there are outputs. calculate sizes the
        // outputs from /Range.
        if (functionArgs.size() != outputs.length) {
            throw new IllegalStateException("invalid dimension of return values: " + functionArgs.size() + " , " + outputs.length);

        }
        // The bottom of the stack becomes output 0.
        for (int i = 0; i < outputs.length; i++) {
            outputs[i] = functionArgs.get(i).floatValue();
        }
    }

    @Override
    protected void parse(PDFObject obj, PDFDecrypter decryptor, PDFXref ref) throws PDFParseException {
        // only a stream object holds the postscript code
        if (obj.getType() == PDFObject.STREAM) {
            byte[] psString = obj.getStream(ref, decryptor, true);
            PSCmdParser parser = new PSCmdParser(psString);
            cmdList = parser.parse();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FunctionType4 other = (FunctionType4) obj;
        // Only the commands are compared, not the domain or range.
        if (cmdList == null) {
            if (other.cmdList != null) {
                return false;
            }
        } else if (!cmdList.equals(other.cmdList)) {
            return false;
        }
        return true;
    }
}

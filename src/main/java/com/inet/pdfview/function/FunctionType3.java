package com.inet.pdfview.function;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;

import java.util.Arrays;

/**
 * This function is defined by several <em>k</em> functions. The domain of the
 * function is divided into <em>k</em> subdomains by <em>k-1</em> bounds. Then
 * for each subdomain one function is defined. The input value of a subdomain
 * is mapped into the domain of its function by the Encode array.
 *
 */
public class FunctionType3 extends PDFFunction {
    private static final long serialVersionUID = -5271455437087770231L;

    /**
     * bounds of the partial input domain.
     */
    private float[] subDomains;

    /**
     * array of all selected functions, each one for a partial domain
     */
    private PDFFunction[] functions;

    /**
     * Array of function parameters to map subdomains into domains of partial
     * functions.
     */
    private float[] encode;

    /**
     * create a function of type 3
     */
    protected FunctionType3() {
        super(3);
    }

    /**
     * set subdomains
     *
     * @param subDomains
     *            The subDomains to set.
     */
    public void setSubDomains(float[] subDomains) {
        this.subDomains = subDomains;
    }

    /**
     * set functions
     *
     * @param functions
     *            The functions to set.
     */
    public void setFunctions(PDFFunction[] functions) {
        this.functions = functions;
    }

    /**
     * get subdomains
     *
     * @return Returns the subDomains.
     */
    @Override
    public float[] getSubDomains() {
        return subDomains;
    }

    @Override
    protected void doFunction(float[] inputs, int inputOffset, float[] outputs, int outputOffset) {
        /*
         * choose function of subdomain, recalculate inparams and compute result
         */
        float in = inputs[inputOffset];
        int functionIndex = findDomainIndex(in);

        float low0 = subDomains[functionIndex];
        float high0 = subDomains[functionIndex + 1];
        float low1 = encode[functionIndex * 2];
        float high1 = encode[functionIndex * 2 + 1];
        in = low0 == high0 ? low1 : low1 + (in - low0) * (high1 - low1) / (high0 - low0);
        // doFunction is called directly, so the subfunction's own /Domain and /Range are not
        // applied.
        functions[functionIndex].doFunction(new float[] { in }, 0, outputs, outputOffset);
    }

    @Override
    protected void parse(PDFObject obj, PDFDecrypter decryptor, PDFXref ref) throws PDFParseException {

        /*
         * calculate subdomains for each single function
         */
        PDFObject boundObj = obj.getDictRef("Bounds");
        PDFObject[] boundObjs = boundObj.getArray();
        // k bounds make k+1 subdomains. The array holds the domain start, the bounds, then the
        // domain end, e.g. Domain [0 1] and Bounds [0.5] give [0, 0.5, 1].
        int domainCount = boundObjs.length + 1;
        subDomains = new float[domainCount + 1];
        subDomains[0] = getDomain(0);
        subDomains[domainCount] = getDomain(1);
        for (int i = 0; i < domainCount - 1; i++) {
            subDomains[i + 1] = boundObjs[i].getFloatValue();
            // sub domains have to strictly increase
            if (subDomains[i] >= subDomains[i + 1]) {
                // The forward pass raises each bound to just above the one before it.
                subDomains[i + 1] = subDomains[i] + 0.0001f;
            }
        }
        if (subDomains.length >= 2) {
            // The backward pass lowers bounds that reach the next one, e.g. a bound above the
            // domain end, keeping the order strict from the top down.
            for (int i = subDomains.length - 1; i > 0; i--) {
                if (subDomains[i] <= subDomains[i - 1]) {
                    subDomains[i - 1] = subDomains[i] - 0.0001f;
                }
            }
        }

        /*
         * parse and create subfunctions
         */
        PDFObject functionObj = obj.getDictRef("Functions");
        // If /Functions has a reference of its own, it is passed to all subfunctions. Otherwise
        // each subfunction gets its own.
        ref = functionObj.getRefValue();
        PDFObject[] functionObjs = functionObj.getArray();
        int functionSize = functionObjs.length;
        // Each subdomain needs exactly one function.
        if (functionSize != domainCount) {
            throw new IllegalArgumentException("invalid function count or domain count " + functionSize + ", " + domainCount);
        }

        // Encode array permits to relate a subdomain to a partial domain
        PDFObject[] array = obj.getDictRef("Encode").getArray();
        // Two values per subfunction, read in pairs by doFunction.
        encode = new float[array.length];
        for (int i = 0; i < array.length; i++) {
            encode[i] = array[i].getFloatValue();
        }
        functions = new PDFFunction[functionSize];
        for (int i = 0; i < functionSize; i++) {
            functions[i] = getFunction(functionObjs[i], decryptor, ref != null ? ref : functionObjs[i].getRefValue());
        }
    }

    /**
     * find the domain which holds a given value.
     *
     * @param x
     *            value
     * @return array index of domain
     */
    private int findDomainIndex(float x) {
        // Below the first bound the first subdomain is used; at or above the last, the last one. A
        // value on an inner bound belongs to the upper subdomain, e.g. 0.5 in [0, 0.5, 1] gives 1.
        if (x >= subDomains[0]) {
            for (int i = 1; i < subDomains.length; i++) {
                if (x < subDomains[i]) {
                    return i - 1;
                }
            }
            return subDomains.length - 2;
        }
        return 0;
    }

    @Override
    int getNumOutputs() {
        // All subfunctions are taken to have as many outputs as the first one.
        return functions[0].getNumOutputs();
    }

    @Override
    void checkOutput(float[] outputs, int outputOffset) {
        // no output tests are done here
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FunctionType3)) {
            return false;
        }
        FunctionType3 other = (FunctionType3) obj;
        // Encode is not compared.
        return (Arrays.equals(subDomains, other.subDomains) && Arrays.equals(functions, other.functions));
    }
}

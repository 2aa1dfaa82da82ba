/*
 * Runs a sequence of parser tokens as one command. Tokens are collected with addToken, and exec
 * passes the stack through parser.interpretToken once per token, in insertion order, feeding each
 * result into the next call.
 */
package com.inet.pdfview.function.cmds;

import com.inet.pdfview.function.PSCmdParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Expression made of tokens that are interpreted one after another by the parser.
 */
public class PSExpression extends PSCmd
{
    private static final long serialVersionUID = -1941629855558832899L;

    public final static double PROCCMD = 0d;

    private List<PSCmdParser.Token> tokenList = new ArrayList<>();

    private PSCmdParser parser;

    private int index;

    public PSExpression( List<Double> argList, PSCmdParser parser, int index ) {
        super( argList );
        this.parser = parser;
        this.index = index;
    }

    @Override
    public List<Double> exec( List<Double> inputData ) {
        // Unlike the other commands, exec never calls prepareArgumentList, so the arguments given
        // to the constructor are not appended here.
        for(int i=0; i < tokenList.size(); i++) {
            PSCmdParser.Token token = tokenList.get( i );
            inputData = parser.interpretToken( token, inputData );
        }
        return inputData;
    }

    public void addToken( PSCmdParser.Token token ) {
        tokenList.add( token );
    }

    public List<PSCmdParser.Token> getTokenList() {
        return tokenList;
    }

    public int getIndex() {
        return index;
    }
}

package com.inet.pdfview.function.cmds;

/**
 *
 * Enumeration of PostScript calculator functions operators.
 */
public enum PSOperators
{
    /**
     * Arithmetic Operators.
     */
    ABS,
    ADD,
    ATAN,
    CEILING,
    COS,
    CVI,
    CVR,
    DIV,
    EXP,
    FLOOR,
    IDIV,
    LN,
    LOG,
    MOD,
    MUL,
    NEG,
    ROUND,
    SIN,
    SQRT,
    SUB,
    TRUNCATE,


    /**
     * Boolean Operators.
     */
    AND,
    BITSHIFT,
    EQ,
    FALSE,
    GE,
    GT,
    LE,
    LT,
    NE,
    NOT,
    OR,
    TRUE,
    XOR,

    /**
     * Conditional Operators.
     */
    IF,         // bool proc IF –
    IFELSE,     // bool proc1 proc2 IFELSE –

    /**
     * Stack Operators.
     */
    COPY,
    DUP,
    EXCH,
    INDEX,
    POP,
    ROLL,
    /**
     * Unlike the constants above, IDTY is not a PostScript calculator operator.
     */
    IDTY
}

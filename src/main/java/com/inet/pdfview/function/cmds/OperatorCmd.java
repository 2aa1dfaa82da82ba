package com.inet.pdfview.function.cmds;

import java.util.ArrayList;
import java.util.List;

/**
 * The arithmetic and boolean operators that have no class of their own: the unary ones replace the top element, the
 * binary ones the top two, true and false push 1 or 0. Booleans are 1 and 0, angles are in degrees.
 */
public class OperatorCmd extends PSCmd {

    private static final long   serialVersionUID = 7851617429581730493L;

    private final PSOperators operator;

    /**
     * Creates the command.
     *
     * @param operator the operator
     * @param argList argument list
     */
    OperatorCmd( PSOperators operator, List<Double> argList ) {
        super( argList );
        this.operator = operator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> exec( List<Double> list ) {
        list = prepareArgumentList( list );
        if( list == null ) {
            // With no input and no stored arguments start empty so true and false can push; every
            // other operator then fails its size check.
            list = new ArrayList<>();
        }
        int size = list.size();
        switch( operator ) {
            case TRUE:
            case FALSE:
                list.add( operator == PSOperators.TRUE ? 1d : 0d );
                return list;
            case ATAN:
            case EXP:
            case IDIV:
            case MOD:
            case AND:
            case OR:
            case XOR:
            case BITSHIFT:
            case EQ:
            case NE:
                if( size < 2 ) {
                    throw new IllegalStateException( "Invalid " + operator + " command arguments size: " + size );
                }
                double first = list.get( size - 2 ).doubleValue();
                // The lower operand is read before the top is removed; index size - 2 is then the
                // new top. IDIV on [7, 2] leaves [3].
                list.set( size - 2, binary( first, list.remove( size - 1 ).doubleValue() ) );
                return list;
            default:
                if( size < 1 ) {
                    throw new IllegalStateException( "Invalid " + operator + " command arguments size: " + size );
                }
                list.set( size - 1, unary( list.get( size - 1 ).doubleValue() ) );
                return list;
        }
    }

    /**
     * Applies a binary operator.
     *
     * @param a the lower operand
     * @param b the top operand
     * @return the result
     */
    private double binary( double a, double b ) {
        switch( operator ) {
            case ATAN:
                double angle = Math.toDegrees( Math.atan2( a, b ) );
                // atan2 gives -180 to 180 degrees; negative angles are moved into 0 to 360, so a =
                // -1, b = 0 gives 270.
                return angle < 0 ? angle + 360 : angle;
            case EXP:
                return Math.pow( a, b );
            case IDIV:
                // Operands are cut to long first; a divisor that cuts to 0 makes the long division
                // throw ArithmeticException.
                return (long)a / (long)b;
            case MOD:
                // The result takes the sign of the dividend: -7 mod 3 gives -1.
                return (long)a % (long)b;
            case AND:
                return (long)a & (long)b;
            case OR:
                return (long)a | (long)b;
            case XOR:
                return (long)a ^ (long)b;
            case BITSHIFT:
                // A negative shift count shifts right: 8 shifted by -2 gives 2.
                return b >= 0 ? (long)a << (long)b : (long)a >> (long)-b;
            case EQ:
                return a == b ? 1 : 0;
            default: // NE
                return a != b ? 1 : 0;
        }
    }

    /**
     * Applies a unary operator.
     *
     * @param a the operand
     * @return the result
     */
    private double unary( double a ) {
        switch( operator ) {
            case NEG:
                return -a;
            case CEILING:
                return Math.ceil( a );
            case FLOOR:
                return Math.floor( a );
            case ROUND:
                // Halves round up: 2.5 gives 3 and -2.5 gives -2.
                return Math.floor( a + 0.5 );
            case TRUNCATE:
                // Toward zero: -1.7 gives -1 and 1.7 gives 1.
                return a < 0 ? Math.ceil( a ) : Math.floor( a );
            case SQRT:
                return Math.sqrt( a );
            case SIN:
                return Math.sin( Math.toRadians( a ) );
            case COS:
                return Math.cos( Math.toRadians( a ) );
            case LN:
                return Math.log( a );
            case LOG:
                return Math.log10( a );
            default: // NOT: logical for a boolean, bitwise for an integer
                // Example: 0 gives 1, 1 gives 0, 2 gives -3.
                return a == 0 || a == 1 ? 1 - a : ~(long)a;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        // super.equals rejects other classes first, so the cast can't fail.
        return super.equals( obj ) && operator == ((OperatorCmd)obj).operator;
    }
}

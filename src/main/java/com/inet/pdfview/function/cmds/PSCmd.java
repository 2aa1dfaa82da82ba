/*
 * Base of the stack-machine commands. Each command holds optional fixed arguments and implements
 * exec, which receives the operand stack as a list of doubles with the top at the end and returns
 * the resulting stack. Subclasses call prepareArgumentList first, then check the size and rewrite
 * the top elements. getCmd maps an operator name to a subclass and passes the parser to the
 * conditional commands for branch lookup. Callers must use the returned list, since it may be a
 * subList view or a branch result rather than the list they passed in.
 */
package com.inet.pdfview.function.cmds;

import com.inet.pdfview.function.PSCmdParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * PSCmd.
 */
public abstract class PSCmd implements Serializable
{
    private static final long serialVersionUID = -6273546536978107153L;
    /**
     * Fixed values that prepareArgumentList appends to the stack on every exec; when this is null,
     * nothing is appended.
     */
    private List<Double> cmdArguments;


    /**
     *
     * Constructor.
     *
     * @param argList argument list
     */
    PSCmd( List<Double> argList ) {
        this.cmdArguments = argList;
    }

    /**
     *
     * Execute command with an input it the list.
     * Returns modified list.
     *
     * @param list list argument
     * @return List modified list
     */
    public abstract List<Double> exec( List<Double> list );

    /**
     * Command fabric.
     *
     * @param name operator name
     * @param type operator type
     * @param argList operator arguments
     * @param cmdParser command parser
     * @return command
     */
    public static PSCmd getCmd( String name, int type, List<Double> argList, PSCmdParser cmdParser ) {

        // The name is upper-cased before matching, so 'dup' and 'DUP' both work; a name with no
        // matching constant makes valueOf throw IllegalArgumentException before the switch is
        // reached.
        PSOperators operator = PSOperators.valueOf( name.toUpperCase() );
        PSCmd cmd = null;

        switch( operator ) {
            case DUP:
                cmd = new DupCmd( argList );
                break;
            case EXCH:
                cmd = new ExchCmd( argList );
                break;
            case ROLL:
                cmd = new RollCmd( argList );
                break;
            case INDEX:
                cmd = new IndexCmd( argList );
                break;
            case CVR:
                cmd = new CvrCmd( argList );
                break;
            case SUB:
                cmd = new SubCmd( argList );
                break;
            case POP:
                cmd = new PopCmd( argList  );
                break;
            case IDTY:
                cmd = new IdtyCmd( argList );
                break;
            case MUL:
                cmd = new MulCmd( argList  );
                break;
            case ADD:
                cmd = new AddCmd( argList );
                break;
            case GT:
                cmd = new GtCmd( argList );
                break;
            case GE:
                cmd = new GeCmd( argList );
                break;
            case LT:
                cmd = new LtCmd( argList );
                break;
            case LE:
                cmd = new LeCmd( argList );
                break;
            case IF:
                cmd = new IfCmd( argList, cmdParser );
                break;
            case IFELSE:
                cmd = new IfElseCmd( argList, cmdParser );
                break;
            case ABS:
                cmd = new AbsCmd( argList  );
                break;
            case COPY:
                cmd = new CopyCmd( argList );
                break;
            case DIV:
                cmd = new DivCmd( argList  );
                break;
            case CVI:
                cmd = new CviCmd( argList );
                break;
            // These operators all share OperatorCmd, which receives the operator constant to tell
            // them apart.
            case ATAN: case CEILING: case COS: case EXP: case FLOOR: case IDIV: case LN: case LOG: case MOD: case NEG:
            case ROUND: case SIN: case SQRT: case TRUNCATE: case AND: case BITSHIFT: case EQ: case FALSE: case NE:
            case NOT: case OR: case TRUE: case XOR:
                cmd = new OperatorCmd( operator, argList );
                break;
            // Every PSOperators constant is listed in the cases above, so this branch is reached
            // only by a constant that is missing from them.
            default:
                throw new UnsupportedOperationException( "ps command: " + name );
            }

        return cmd;
    }

    /**
     *
     * @param list argument list
     * @return List
     */
    List<Double> prepareArgumentList( List<Double> list ) {

        // Appends the fixed arguments to the top of the caller's list, changing that list in
        // place. A null stack is replaced by a new list only when there are fixed arguments, so a
        // null stack with none yields null, which is why the subclasses check for null. For
        // example, stack [1] with fixed arguments [2, 3] becomes [1, 2, 3].
        if( cmdArguments != null ) {
            if( list == null ) {
                list  = new ArrayList<>();
            }
            list.addAll( cmdArguments );
        }

        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        // Two commands are equal when they have the same concrete class and equal fixed-argument
        // lists, with two null lists counting as equal; parser references and tokens are not
        // compared.
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        PSCmd other = (PSCmd)obj;
        return cmdArguments == null ? other.cmdArguments == null : cmdArguments.equals( other.cmdArguments );
    }

    /**
     * Returns the stored field itself, not a copy.
     */
    public List<Double> getCmdArguments() {
        return cmdArguments;
    }

}

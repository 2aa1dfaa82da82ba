/*
 * Builds and holds the PostScript calculator operations used by a function. getCmd turns an
 * operator name into a concrete command subclass, and each command may carry its own fixed
 * operands. When a subclass's exec runs, prepareArgumentList appends those operands after the
 * incoming values.
 */
package com.inet.pdfview.function.cmds;

import com.inet.pdfview.function.PSCmdParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The PostScript Function Commands base class.
 */
public abstract class PSCmd implements Serializable {
    
    private static final long serialVersionUID = -6273546536978107153L;
    
    /**
     * Operands bound to this command when it is created; may be null, in which case only the
     * passed-in values are used.
     */
    private List<Double> cmdArguments;
	
    PSCmd(List<Double> argList) {
		cmdArguments = argList;
	}
	
	public abstract List<Double> exec(final List<Double> arguments);

	public static PSCmd getCmd(String name, int type, List<Double> argList, PSCmdParser cmdParser) {
		
		PSCmd cmd = null;
		
		// valueOf needs an exact match on the upper-cased name, so an unknown name throws
		// IllegalArgumentException here, before the switch.
		PSOperators operator = PSOperators.valueOf(name.toUpperCase());
		
		switch (operator) {
		case DUP: {
			cmd = new DupCmd(argList); 
			break;
		}
		case EXCH: {
			cmd = new ExchCmd(argList);
			break;
		}
		case ROLL: {
			cmd = new RollCmd(argList);
			break;
		}
		case INDEX: {
			cmd = new IndexCmd(argList);
			break;
		}
		case CVR: {
			cmd = new CvrCmd(argList);
			break;
		}
		case SUB: {
			cmd = new SubCmd(argList);
			break;
		}
		case POP: {
			cmd = new PopCmd(argList);
			break;
		}
		case IDTY: {
			cmd = new IdtyCmd(argList);
			break;
		}
		case MUL: {
			cmd = new MulCmd(argList); 
			break;
		}
		case ADD: {
			cmd = new AddCmd(argList); 
			break;
		}
		case GT: {
			cmd = new GtCmd(argList);
			break;
		}
		case GE: {
			cmd = new GeCmd(argList);
			break;
		}
		case LT: {
			cmd = new LtCmd(argList);
			break;
		}
		case LE: {
			cmd = new LeCmd(argList);
			break;
		}
		// Only the two conditional operators also receive the parser.
		case IF: {
			cmd = new IfCmd(argList, cmdParser);
			break;
		}
		case IFELSE: {
			cmd = new IfElseCmd(argList, cmdParser);
			break;
		}
		case ABS: {
			cmd = new AbsCmd(argList);
			break;
		}
		case COPY: {
			cmd = new CopyCmd(argList);
			break;
		}
		case DIV: {
			cmd = new DivCmd(argList);
			break;
		}
		// Reached for PSOperators constants that have no command class in this switch.
		default:
			throw new UnsupportedOperationException("ps command: " + name);
		}
		
		return cmd;
	}
	
	/**
	 * Appends the command specified arguments to the arguments
	 * passed by the function. 
	 *  
	 * @param arguments the arguments passed to this command by function execution
	 * @return prepared arguments list for cmd execution
	 */
	List<Double> prepareArgumentList(List<Double> arguments) {
		// With no bound operands the incoming list is returned as is, even if it is null.
		if (cmdArguments == null) {
			return arguments;
		}
		
		if (arguments == null) {
			arguments = new ArrayList<Double>();
		}

		// Adds to the caller's list, not a copy: [1.0, 2.0] with bound [3.0] becomes [1.0, 2.0,
		// 3.0] in place.
		arguments.addAll(cmdArguments);

        return arguments;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same subclass, so a DupCmd never equals a PopCmd with identical
		// operands.
		if (getClass() != obj.getClass()) {
			return false;
		}
		PSCmd other = (PSCmd) obj;
		if (this.cmdArguments == null) {
			if (other.cmdArguments != null) {
				return false;
			}
		} else if (!this.cmdArguments.equals(other.cmdArguments)) {
			return false;
		}
		return true;
	}
	
	public List<Double> getCmdArguments() {
		return cmdArguments;
	}
}

package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.execution.relational.offline.CachedTabularResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The execution block is a collection of instructions that can be executed
 * with a single request, similar to how methods execute instructions within
 * a Java application.
 */
public class ExecutionBlock implements ExecutionInstructionInterface
{
    // list of instructions organized in a first-in-first-out basis
    private List _instructionList = new ArrayList();
    
    // identifier for this block of instructions
    private String _id = null;
    
    // execution context that contains the connection and other required objects
    ExecutionContext _context = null;
    
    /**
     * Executes all the instructions in this block using the same context.
     * @throws ExecutionException
     * @see com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface#execute()
     */
    public void execute() throws ExecutionException {
    	// Instructions run in insertion order against the shared context. The first exception
    	// stops the block, and later instructions do not run.
    	Iterator i = _instructionList.iterator();
    	while ( i.hasNext() ) {
    		ExecutionInstructionInterface instruction = (ExecutionInstructionInterface) i.next();
    		instruction.execute();
    	}
    	
    	// post the complete list of instructions on to the result
    	// so renders can toString() them.
    	ResultSetInterface rsi = _context.getResult();
    	// Only a CachedTabularResultSet receives the instruction list. Other result types, and a
    	// null result, are left untouched.
    	if (rsi instanceof CachedTabularResultSet) {
    		CachedTabularResultSet crs = (CachedTabularResultSet) rsi;
    		crs.setInstructions(_instructionList);
    	}
    	
    }
    
    /**
     * Return the context.
     */
    public ExecutionContext getExecutionContext() {
    	// return the context
    	return _context;
    }
    
    /**
     * Sets the context for all instructions and for this block.
     */
    public void setExecutionContext( ExecutionContext context ) {
    	
    	// first, set the context in all of the instructions in this block
    	Iterator i = _instructionList.iterator();
    	// Propagating the context to every instruction first means a context set late still
    	// reaches instructions added earlier.
    	while ( i.hasNext() ) {
    		ExecutionInstructionInterface instruction = (ExecutionInstructionInterface) i.next();
    		instruction.setExecutionContext( context );
    	}
    	
    	_context = context;
    }
    
    
    /**
     * Throws NullPointerException if no context has been set yet.
     */
    public ResultSetInterface getResult() {
    	return _context.getResult();
    }
    
    
    /**
     * Adds an instruction to the current list
     * @param instruction individual instruction
     */
    public void addInstruction(ExecutionInstructionInterface instruction)
    {
        // The instruction receives the block's current context, which is null if
        // setExecutionContext has not been called yet.
        instruction.setExecutionContext( getExecutionContext() );
        _instructionList.add(instruction);
    }
    
    /**
     * Retrieve the ID for this block of instructions
     * @return id
     */
    public String getID() {
    	return _id;
    }
    
    /**
     * Set the ID for this block of instructions
     * @param id
     */
    public void setID(String id) {
    	_id = id;
    }
    
    /**
     * Returns a line-by-line description of all the instructions
     */
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        Iterator i = _instructionList.iterator();
        while (i.hasNext()) {
        	ExecutionInstructionInterface instruction = (ExecutionInstructionInterface) i.next();
        	String text = String.valueOf(instruction);
        	// Empty OptionsInstruction text is dropped so it adds no blank line. Any other
        	// instruction's text, even empty, gets its own line.
        	boolean ignoreEmptyOptions = instruction instanceof OptionsInstruction && text.length() == 0; 
        	if ( !ignoreEmptyOptions ) {
        		stringBuffer.append(text + "\n");
        	}
        }
        return stringBuffer.toString();
    }
}

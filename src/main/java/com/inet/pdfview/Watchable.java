package com.inet.pdfview;

/**
 * Interface for monitoring an object state for usage at non-gui.
 */
public interface Watchable {

    /**
     * Status is unknown
     */
    int UNKNOWN = 0;

    /**
     * Status is not started
     */
    int NOT_STARTED = 1;

    /**
     * Status is paused
     */
    int PAUSED = 2;

    /**
     * Data needs to load
     */
    int NEEDS_DATA = 3;

    /**
     * Is currently running
     */
    int RUNNING = 4;

    /**
     * Status is stopped
     */
    int STOPPED = 5;

    /**
     * Status is completed. This status is omitted then this state is returned without need to repaint, for example if a PDF was rendered to an
     * image
     */
    int COMPLETED = 6;

    /**
     * Status is error
     */
    int ERROR = 7;

    /**
     * get current status
     *
     * @return status
     */
    int getStatus();

    /**
     * Stop renderer
     */
    void stop();

    /**
     * Will stop after paint or if the Watchable pause.
     *
     * @param drawing if true pause on drawContinue
     */
    void go( boolean drawing );

    /**
     * Will stop after defined number of operations.
     *
     * @param numberOfInstruction number of instructions to execute if the Watchable has not the PAUSED state. Example if the Watchable pause a
     *                            long time in drawing, it will need longer to reach the PAUSED state and stop at the set number of this
     *                            parameter.
     */
    void go( int numberOfInstruction );

    /**
     * Will stop after defined number of operations or after Instructions in operation like drawing
     *
     * @param numberofinstructions number of instructions to execute if no drawing action must
     */
    void go( long numberofinstructions );

}

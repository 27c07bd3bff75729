package miralix.prog.fastsimj2;

import java.util.ArrayList;

import miralix.prog.fastsimj2.components.ElectMotorModel;
import miralix.prog.fastsimj2.components.FuelConverterModel;
import miralix.prog.fastsimj2.components.VehicleDriveTrainType;
import miralix.prog.fastsimj2.components.VehicleState;

/**FASTSimJ2 is a simulation program for estimating fuel economy
 * in single vehicles over Drive Cycles.
 *
 *
 */
public class FASTSimJ2
{




    /* we have 2 run modes:
     *   (1). Compact Mode:
     *          Outputs selected summary variable.
     *          Used for multi-parameter analysis (batch runs)
     *   (2). Full Mode:
     *          Saves states after each time instant (dt)
     *   Drive-cycle dt may vary along the time series.
     */

    public TripCSummary lastSimSummary(){return lastSimSummary;}
    public VehicleState[] getLastSimVehStates(){return vehStates;}

    private FuelConverterModel fcModel;     //engine model/ fuel converter
    private ElectMotorModel mtModel;        //electric motor
    private VehicleState lastVehState;      //the last vehicle state
    private TripCSummary lastSimSummary;    //the simulation summary
    private VehicleState[] vehStates;       //vehicle states of the last full run
    private FSJSimConstants simConsts;

    //constructor
	public FASTSimJ2(FSJSimConstants simConstants)
    {
        simConsts = simConstants;
        fcModel = null;       // model to be setup later
        mtModel = null;
        lastVehState = null;  // model to be setup later
        // The summary object is reused and reset by every run. A caller holding it sees its values
        // change on the next run.
        lastSimSummary = new TripCSummary();
        vehStates = new VehicleState[0];
    }


    /**runC runs simulation and only returns the summary information
     *      while not storing the vehicle states.
     *
     * @param vehModel
     * @param timeSec
     * @param speedMPH
     * @param roadGrade
     * @param additionalAuxPower
     * @param initialRelSoC
     */
    public void runC(FSJVehicleModelParameters vehModel,
            float[] timeSec, float[] speedMPH,
            float[] roadGrade, float[] additionalAuxPower, float initialRelSoC)
    {
        //Compact Mode
        int i;
        float deltaT,t,mph,grade,aaux,ti,mphi,gradei;

        //setup any instance variable
        setupDriveModels(vehModel);

        // Compact mode clears the states of any earlier full run, so getLastSimVehStates returns
        // an empty array afterwards.
        vehStates = new VehicleState[0];        //no states are kept in compact mode


        if(lastVehState == null)
        {
            // This is the 1st time a simulation is run
            // using this object
            //Create a new lastVehicleState
            lastVehState = new VehicleState(simConsts,vehModel,fcModel,mtModel);
        }
        else
        {
            // Vehicle identity is checked by name only, ignoring case. A changed parameter set
            // that keeps the same name reuses the old state and its SoC.
            if(!lastVehState.vehModel().name.equalsIgnoreCase(vehModel.name))
            {
                // This is the 1st time a new vehicle model is used
                // Create a new lastVehicleState
                lastVehState = new VehicleState(simConsts,vehModel,fcModel,mtModel);
            }
            else
            {
                // Only certain vehicle parameters are to be changed
                // (others never get changed)
                lastVehState.resetAllButSoC(0f,0f,0f);
            }
        }

        // setRelSoC only if vehicle is PHEV/BEV and initialRelSoC is within 0..1
        if((vehModel.vehPtType == VehicleDriveTrainType.bev
                || vehModel.vehPtType==VehicleDriveTrainType.phev)
                && (initialRelSoC>=0f && initialRelSoC<=1f))
            lastVehState.setRelSoC(initialRelSoC);

        //setup initial SoC for HEVs
        if(vehModel.vehPtType == VehicleDriveTrainType.hev)
        {
            // A negative initialRelSoC selects the regression fit, which fills lastSimSummary
            // itself and returns early. Any value of 0 or more is ignored for HEVs, and the
            // bisection result is used instead.
            if(initialRelSoC<0)
            {
                //Fit HEV's initial SoC such that
                // fuel use for this cycle ~ 0
                //method runHEV_FitSoC calls method runHEV_InitSoC
                // using Least Squares method
                // to estimate initial SoC
                // and return the simulation summary
                runHEV_FitSoC(timeSec,speedMPH,roadGrade,additionalAuxPower);
                //finished
                return;
            }
            else
            {
                // initialRelSoC>=0
                //find best initial SoC that cycle uses ~0 battery energy
                // use bisection method
                // method runHEV_InitSoC is called to runCompact cycle
                //  with trial value of initialRelSoC
                float iRelSoC = findBestHEVInitSoC(timeSec,speedMPH,
                        roadGrade,additionalAuxPower);
                // The search leaves lastVehState at the end of its last trial run. Only the SoC is
                // set here; the other states are reset just below.
                lastVehState.setRelSoC(iRelSoC);
            }
        }
        


        //run state updates


        //get the first point in the (timeSec,speedMPH,...)
        // time of cycle is rather arbitrary
        // so it works with any dt
        ti = 0f;
        // Without timeSec, point i is taken at i seconds. t then starts at 0 and every step is 1
        // s.
        if(timeSec!=null)
            ti = timeSec[0];
        mphi = speedMPH[0];
        gradei = 0f;
        if(roadGrade!=null)
            gradei = roadGrade[0];

        // The first point only sets the starting state. It adds no distance, time or fuel to the
        // summary, so seconds equals the last time minus the first time.
        lastVehState.resetAllButSoC(ti,mphi,gradei);
        lastSimSummary.reset();

        // run remaining cycle points
        float speedMPHZTol = 0.001f;   // zero-speed-tolerance
        // A cycle with a single point leaves the summary at its reset values. Index 0 of speedMPH
        // must exist.
        for(i=1;i<speedMPH.length;i++)
        {
            deltaT = 1f; t = i; //assuming time series sampled each 1 seconds
            if(timeSec!=null)
            {
                t = timeSec[i];
                // deltaT comes from consecutive timeSec entries, so uneven sampling is allowed.
                // For example, times 10 and 12.5 give a deltaT of 2.5.
                deltaT  = t - timeSec[i-1];
            }

            mph = speedMPH[i];
            // A null grade or aux array means 0 at every point. A non-null array must be at least
            // as long as speedMPH.
            grade = 0;if(roadGrade != null) grade = roadGrade[i];
            aaux = 0;if(additionalAuxPower != null) aaux = additionalAuxPower[i];

            //update the state
            lastVehState.updateState(t,mph, grade, aaux);

            // record any other states needed for simulation summary
            lastSimSummary.miles += lastVehState.distSLSMiles;
            lastSimSummary.seconds += deltaT ;
            // Points below 0.001 mph count as idle for the whole step that ends at that point.
            if(lastVehState.speedMPH < speedMPHZTol)
                lastSimSummary.secondsIdling += deltaT ;
            
            lastSimSummary.fuelUse += lastVehState.fuelUseSLS;
            lastSimSummary.batteryUse += lastVehState.batteryUseSLS;
            // The summary keeps the largest absolute gap between the trace speed and the achieved
            // speed, whichever way the gap points.
            lastSimSummary.maxSpeedSlipMPH
                    = Math.max(lastSimSummary.maxSpeedSlipMPH,
                                Math.abs(lastVehState.speedTraceSlipMPH));
           
            // This is overwritten every step, so it ends as the SoC at the last point.
            lastSimSummary.finalRelSoC = lastVehState.relSoC;
        }//end for-loop
        
    } // end runC


    
    /**runF is a full run that does save summary vehicle states
     *      at each time point
     * @param vehModel
     * @param timeSec
     * @param speedMPH
     * @param roadGrade
     * @param additionalAuxPower
     * @param initialRelSoC
     */
    public void runF(FSJVehicleModelParameters vehModel,
            float[] timeSec, float[] speedMPH,
            float[] roadGrade, float[] additionalAuxPower, float initialRelSoC)
    {
            //Full Mode
        int i;
        float deltaT,t,mph,grade,aaux,ti,mphi,gradei;

        //setup any instance variable
        setupDriveModels(vehModel);

        // The list holds one entry for the first point plus one per step, so its length equals
        // speedMPH.length.
        ArrayList<VehicleState> lst = new ArrayList<VehicleState>();


        if(lastVehState == null)
        {
            // This is the 1st time a simulation is run
            // using this object
            //Create a new lastVehicleState
            lastVehState = new VehicleState(simConsts,vehModel,fcModel,mtModel);
        }
        else
        {
            if(!lastVehState.vehModel().name.equalsIgnoreCase(vehModel.name))
            {
                // This is the 1st time a new vehicle model is used
                // Create a new lastVehicleState
                lastVehState = new VehicleState(simConsts,vehModel,fcModel,mtModel);
            }
            else
            {
                // Only certain vehicle parameters are to be changed
                // (others never get changed)
                lastVehState.resetAllButSoC(0f,0f,0f);
            }
        }

        // setRelSoC only if vehicle is PHEV/BEV and initialRelSoC is within 0..1
        if((vehModel.vehPtType == VehicleDriveTrainType.bev
                || vehModel.vehPtType==VehicleDriveTrainType.phev)
                && (initialRelSoC>=0f && initialRelSoC<=1f))
            lastVehState.setRelSoC(initialRelSoC);

        //setup initial SoC for HEVs
        if(vehModel.vehPtType == VehicleDriveTrainType.hev)
        {
                //find best initial SoC that cycle uses ~0 battery energy
                // use bisection method
                // method runHEV_InitSoC is called to runCompact cycle
                //  with trial value of initialRelSoC
                float iRelSoC = findBestHEVInitSoC(timeSec,speedMPH,
                        roadGrade,additionalAuxPower);
                lastVehState.setRelSoC(iRelSoC);
        }



        //run state updates


        //get the first point in the (timeSec,speedMPH,...)
        // time of cycle is rather arbitrary
        // so it works with any dt
        ti = 0f;
        if(timeSec!=null)
            ti = timeSec[0];
        mphi = speedMPH[0];
        gradei = 0f;
        if(roadGrade!=null)
            gradei = roadGrade[0];

        lastVehState.resetAllButSoC(ti,mphi,gradei);

        //record the 1st state
        lst.add(new VehicleState(lastVehState));

        //reset the summary data
        lastSimSummary.reset();

        // run remaining cycle points
        float speedMPHZTol = 0.001f;   // zero-speed-tolerance
        for(i=1;i<speedMPH.length;i++)
        {
            deltaT = 1f; t = i; //assuming time series sampled each 1 seconds
            if(timeSec!=null)
            {
                t = timeSec[i];
                deltaT  = t - timeSec[i-1];
            }

            mph = speedMPH[i];
            grade = 0;if(roadGrade != null) grade = roadGrade[i];
            aaux = 0;if(additionalAuxPower != null) aaux = additionalAuxPower[i];

            //update the state
            lastVehState.updateState(t,mph, grade, aaux);

            //record the new state
            lst.add(new VehicleState(lastVehState));

            // record any other states needed for simulation summary
            lastSimSummary.miles += lastVehState.distSLSMiles;
            lastSimSummary.seconds += deltaT ;
            if(lastVehState.speedMPH < speedMPHZTol)
                lastSimSummary.secondsIdling += deltaT ;

            lastSimSummary.fuelUse += lastVehState.fuelUseSLS;
            lastSimSummary.batteryUse += lastVehState.batteryUseSLS;
            lastSimSummary.maxSpeedSlipMPH
                    = Math.max(lastSimSummary.maxSpeedSlipMPH,
                                Math.abs(lastVehState.speedTraceSlipMPH));

            lastSimSummary.finalRelSoC = lastVehState.relSoC;
        }//end for-loop

        //assign the full run vehicle states list to instance variable
        vehStates = new VehicleState[lst.size()];
        for(i=0;i<vehStates.length;i++)
        {
            vehStates[i] = lst.get(i);
        }

    } // end runF



    /**runHEV_InitSoC runs the entire cycle and returns the summary info
     *  of interest, but now also initializes the SoC of the HEV prior
     *  to executing the cycle.
     * @param timeSec
     * @param speedMPH
     * @param roadGrade
     * @param additionalAuxPower
     * @param initialRelSoC
     */
    private void runHEV_InitSoC( float[] timeSec,
            float[] speedMPH, float[] roadGrade,
            float[] additionalAuxPower,float initialRelSoC)
    {
        // runs vehicle cycle (ala runCompact)but 1st initializes
        //      the SoC to the supplied initial SoC (0 to 1)
        // Since vehicle type and model are the same,
        //      then let's use instance's variables
        // 1st reset/initialize the vehicle to initial SoC
        float ti,mphi, gradei;

        ti = 0f;
        if(timeSec!=null)
            ti = timeSec[0];
        mphi = speedMPH[0];
        gradei = 0f;
        if(roadGrade!=null)
            gradei = roadGrade[0];

        // The other states are reset before setting the SoC, so each trial starts from the same
        // first point and differs only in initial charge.
        lastVehState.resetAllButSoC(ti,mphi,gradei);
        lastVehState.setRelSoC(initialRelSoC);
        
        //run the entire drive cycle
        //reset the summary data
        int i;
        float deltaT,t, mph,grade,aaux;


        lastSimSummary.reset();

        // run remaining cycle points
        float speedMPHZTol = 0.001f;   // zero-speed-tolerance
        for(i=1;i<speedMPH.length;i++)
        {
            deltaT = 1f; t = i; //assuming time series sampled each 1 seconds
            if(timeSec!=null)
            {
                t = timeSec[i];
                deltaT  = t - timeSec[i-1];
            }

            mph = speedMPH[i];
            grade = 0;if(roadGrade != null) grade = roadGrade[i];
            aaux = 0;if(additionalAuxPower != null) aaux = additionalAuxPower[i];

            //update the state
            lastVehState.updateState(t,mph, grade, aaux);

            // record any other states needed for simulation summary
            lastSimSummary.miles += lastVehState.distSLSMiles;
            lastSimSummary.seconds += deltaT ;
            if(lastVehState.speedMPH < speedMPHZTol)
                lastSimSummary.secondsIdling += deltaT ;

            lastSimSummary.fuelUse += lastVehState.fuelUseSLS;
            lastSimSummary.batteryUse += lastVehState.batteryUseSLS;
            lastSimSummary.maxSpeedSlipMPH
                    = Math.max(lastSimSummary.maxSpeedSlipMPH,
                                Math.abs(lastVehState.speedTraceSlipMPH));
           
            lastSimSummary.finalRelSoC = lastVehState.relSoC;
        }//end for-loop
        
    } // end runHEV_InitSoC


    
    /**findBestHEVInitSoC finds a possible initial State of Charge
     *      (0 to 1) that the HEV will need to get it's final SoC
     *      to be equal to the initial SoC. This, in effect, entices
     *      charge-sustaining operation, by using cycle energy as close
     *      as possible to zero, so that SoC stays unchanged.
     *
     * @param timeSec
     * @param speedMPH
     * @param roadGrade
     * @param additionalAuxPower
     * @return the chosen initial relative SoC
     */
    private float findBestHEVInitSoC(float[] timeSec,
            float[]speedMPH, float[] roadGrade, float[] additionalAuxPower)
    {
        // The bisection works on relSoC between 0 and 1. It does at most 12 runs at the midpoint
        // (one before the loop and 11 inside). After 12 halvings the bracket width is 1/4096,
        // about 0.00024.
        int nMaxIter = 12;
        float isocZTol = 0.0001f; // zero tolerance
        float isocLB = 0f;  // initial SoC lower bound
        float isocUB = 1f;  // initial SoC upper bound
        float isocTry;     // initial SoC trial value

        float dsocLB;   // delta SoC at low value
        float dsocUB;   // delta SoC at Upper bound
        float dsocTry;  // delta SoC at trial initial SoC

        //begin by trying the Lower Bound
        runHEV_InitSoC(timeSec,speedMPH,roadGrade,additionalAuxPower,isocLB);
        dsocLB = lastVehState.relSoC - isocLB;
        // If even an empty battery ends no higher than it started, the cycle drains charge at any
        // start. The lowest bound is returned.
        if(dsocLB<=0f)
        {
            //any initial SoC below lower bound is still good
            // so just use the lower bound!
            return isocLB;
        }

        //next try the Upper bound
        runHEV_InitSoC(timeSec,speedMPH,roadGrade,additionalAuxPower,isocUB);
        dsocUB = lastVehState.relSoC - isocUB;
        // If a full battery still ends at or above its start, the cycle gains charge at any start.
        // The upper bound is returned.
        if(dsocUB>=0f)
        {
            // any initial SoC above Upper Bound is still good
            //  so just call it good and return isocUB
            return  isocUB;
        }


        // We THIS POINT NOTE THAT:
        //     dsocLB>0
        //     dsocUB<0
        // 2nd note that isocUB>isocLB, always
        //  and keep refining until:
        //   -isocLB ~ +isocUB
        //   -isocUB ~ lastSoC
        //   -lastSoC ~ isocTry
        //
        //  isoc stands for initial State of Charge

        //3rd try the mid-point
        isocTry = 0.5f*(isocUB+isocLB);
        runHEV_InitSoC(timeSec,speedMPH,roadGrade,additionalAuxPower,isocTry);
        dsocTry = lastVehState.relSoC - isocTry;

        //4th iterate nMaxIter times
        for(int i=1;i<nMaxIter;i++)
        {
            // Stops once the start and end SoC differ by at most 0.0001.
            if(Math.abs(dsocTry)<=isocZTol)
                return isocTry;     //isocTry is found

            // 3rd cont: note that Upper bound is always
            // above the lower bound
            if(dsocTry>0f)
            {
                // dsocTry>0,
                //  then dsocLB>0
                //    <=> update isocLB to isocTry
                isocLB = isocTry;
                dsocLB = dsocTry;
            }
            else //of dsocTry>0
            {
                // dsocTry<0,
                //  then dsocUB<0
                //    <=> update isocUB to isocTry
                isocUB = isocTry;
                dsocUB = dsocTry;
            }//end if dsocTry>0

            //5th iterating through, update input SoC
            isocTry = 0.5f*(isocUB+isocLB);
            runHEV_InitSoC(timeSec,speedMPH,roadGrade,additionalAuxPower,isocTry);
            dsocTry = lastVehState.relSoC - isocTry;

        }//end for

        // done iterating
        // return trial data
        return isocTry;
        
    }


    /**runHEV_FitSoC estimates the HEV's charge-sustaining fuel use
     *      by a least squares fit over several initial SoC values
     *
     * @param timeSec
     * @param speedMPH
     * @param roadGrade
     * @param additionalAuxPower
     */
    private void runHEV_FitSoC(float[] timeSec,float[]speedMPH,
                float[] roadGrade, float[] additionalAuxPower)
    {
        // Find pseudo-fuel use as a function of
        //   initial SoC assumptions. We are going to use
        //   a regression method over the initial SoC
        //  while we then return final summary at zero SoC change.

        //ordinary least squares method
        // y is fuel use
        // x is the difference between initial SoC and final SoC
        //  in order to get this difference
        //  we must ask FASTSim to simulate the cycle n times

        //recall that  y ~ x * b1 + b0
        // b1 = (n*SUM(xy) - SUM(x)SUM(y))/(n*SUM(x^2)-SUM(x)^2)

        //so that we don't have to store all x,y
        // we can just keep the sum terms

        //Note that there must be at least 2 iterations

        float d = 0;
        float zTol = 0.001f;     // zero tolerance

        // The loop adds 2 before each pass, so passes use 5, 7, 9, then 11 runs. When n would
        // reach 13 the loop ends with the summary from the last finished pass.
        int n = 3;  // raised by 2 before each pass, so the 1st pass uses 5 runs
        int nMax = 11; // at most 11 runs per pass

        float curISoC = 0f;
        float x,y;


        // ordinary least squares summary vars
        while(d<zTol)
        {
            n+=2;

            if(n>nMax)
            {
                //let's get out of here
                break;
            }


            //ordinary least squares summary vars
            float sumX=0f, sumX2=0f, sumY=0f, sumXY=0f;
            float sumMiles = 0f;
            float maxSpeedSlip = 0f;
            float sumSecIdling = 0f;


            // iterate over this cycle n times
            for(int i=0; i<n; i++)
            {
                //determine next initial, relative SoC (0 to 100%)
                curISoC = (float)i/(n-1);
                runHEV_InitSoC(timeSec,speedMPH,roadGrade,
                        additionalAuxPower,curISoC);

                // x is positive when the run drained the battery and negative when it gained
                // charge. x=0 means charge-sustaining, which is the point the intercept estimates.
                x = curISoC - lastVehState.relSoC;
                y = lastSimSummary.fuelUse;


                //add to the sums
                sumMiles += lastSimSummary.miles;
                sumSecIdling += lastSimSummary.secondsIdling;
                maxSpeedSlip = Math.max(maxSpeedSlip,
                                lastSimSummary.maxSpeedSlipMPH);

                sumX += x;
                sumX2 += x*x;
                sumY += y;
                sumXY += x*y;
                
            }//end iteration over cycle

            // once thru, solve for determinant
            d = n*sumX2 - sumX*sumX;
            float d2 = sumX2*sumY - sumX*sumXY;

            //once solved,  copy the summary to lastSimSummary
            // using the intercept b0 = d2/d as estimate for fuelUse
            // at zero SoC change

            //1st set the average miles and idle time
            lastSimSummary.miles = sumMiles/n;
            lastSimSummary.secondsIdling = sumSecIdling/n;

            // This is the fitted fuel use rather than any single run's value. Battery use is set
            // to 0 to match the zero-SoC-change assumption.
            lastSimSummary.fuelUse = d2/d;
            lastSimSummary.batteryUse=0;
            //set the max slip over all runs
            lastSimSummary.maxSpeedSlipMPH = maxSpeedSlip;

            //final relSoC has no meaning for the fitted summary
            lastSimSummary.finalRelSoC = 0;

        } // end of run once

        return;
    }


    



    /**setupDriveModels initializes all vehicle models
     *
     * @param vehModel
     */
    private void setupDriveModels(FSJVehicleModelParameters vehModel)
    {
        switch(vehModel.vehPtType)
        {
            case cv:
                fcModel = new FuelConverterModel(vehModel);
                mtModel = null;
                break;
            case hev:
                fcModel = new FuelConverterModel(vehModel);
                mtModel = new ElectMotorModel(vehModel);
                break;
            case phev:
                fcModel = new FuelConverterModel(vehModel);
                mtModel = new ElectMotorModel(vehModel);
                break;
            case bev:
                fcModel = null;
                mtModel = new ElectMotorModel(vehModel);
                break;
        }
    }


    /**runFHEV_InitSoCAbs allows users to assign the initial SoC as
     *      an absolute value
     *
     * @param vehModel
     * @param timeSec
     * @param speedMPH
     * @param roadGrade
     * @param additionalAuxPower
     * @param initialSoCAbs
     */
    public void runFHEV_InitSoCAbs(FSJVehicleModelParameters vehModel,
            float[] timeSec,
            float[] speedMPH, float[] roadGrade,
            float[] additionalAuxPower,float initialSoCAbs  )
    {
        // Only HEVs are run here. For other types nothing changes, including the last summary and
        // states.
        if(vehModel.vehPtType != VehicleDriveTrainType.hev)
            return;

        // Maps the absolute SoC onto the usable window. With minSoc 0.4 and maxSoc 0.8, an
        // absolute value of 0.6 gives 0.5. Results outside the window are clamped to 0..1.
        float relSoC = (initialSoCAbs - vehModel.minSoc)
                    /(vehModel.maxSoc - vehModel.minSoc);

        if(relSoC<0)relSoC = 0f;
        if(relSoC>1)relSoC = 1f;

        //(runF inline)

        //1st ensure model are setup properly
        setupDriveModels(vehModel);

        //setup vehicle states to run through
        ArrayList<VehicleState> lst = new ArrayList<VehicleState>();

        //And create/initialize the vehicle state
        lastVehState = new VehicleState(simConsts,vehModel,fcModel,mtModel);
        lastVehState.setRelSoC(relSoC);

        //initialize (reset) all states at drive cycle time 0
        //ex not SoC
        int i;
        float deltaT,t,mph,grade,aaux,ti,mphi,gradei;

        ti = 0f;
        if(timeSec!=null)
            ti = timeSec[0];
        mphi = speedMPH[0];
        gradei = 0f;
        if(roadGrade!=null)
            gradei = roadGrade[0];

        //restore all states to zero and then run the 1st point
        lastVehState.resetAllButSoC(ti,mphi,gradei);

        //add the 1st point to the state list
        lst.add(new VehicleState(lastVehState));

        lastSimSummary.reset();

        // run remaining cycle points
        float speedMPHZTol = 0.001f;   // zero-speed-tolerance
        for(i=1;i<speedMPH.length;i++)
        {
            deltaT = 1f; t = i; //assuming time series sampled each 1 seconds
            if(timeSec!=null)
            {
                t = timeSec[i];
                deltaT  = t - timeSec[i-1];
            }

            mph = speedMPH[i];
            grade = 0;if(roadGrade != null) grade = roadGrade[i];
            aaux = 0;if(additionalAuxPower != null) aaux = additionalAuxPower[i];

            //update the state
            lastVehState.updateState(t,mph, grade, aaux);

            //record the fuel use/state
            lst.add(new VehicleState(lastVehState));



            // record any other states needed for simulation summary
            lastSimSummary.miles += lastVehState.distSLSMiles;
            lastSimSummary.seconds += deltaT ;
            if(lastVehState.speedMPH < speedMPHZTol)
                lastSimSummary.secondsIdling += deltaT ;
            
            lastSimSummary.fuelUse += lastVehState.fuelUseSLS;
            lastSimSummary.batteryUse += lastVehState.batteryUseSLS;
            lastSimSummary.maxSpeedSlipMPH
                    = Math.max(lastSimSummary.maxSpeedSlipMPH,
                                Math.abs(lastVehState.speedTraceSlipMPH));
           
            lastSimSummary.finalRelSoC = lastVehState.relSoC;
        }//end for-loop

        //assign the full run vehicle states list to instance variable
        vehStates = new VehicleState[lst.size()];
        for(i=0;i<vehStates.length;i++)
        {
            vehStates[i] = lst.get(i);
        }


    } //end runFHEV_InitSoCAbs










    /**Inner Class TripCSummary is a summary of energy use
     *
     */
    public class TripCSummary
    {
        public float miles;
        public float fuelUse;
        public float batteryUse;
        public float maxSpeedSlipMPH;
        public float finalRelSoC ;
        public float seconds;
        public float secondsIdling; // time spent idle, or standing still

        public TripCSummary()
        {
            // The constructor and reset share one place, so every field starts at 0.
            reset();
        }

        public void reset()
        {
            miles = 0f;
            fuelUse = 0f;
            batteryUse = 0f;
            maxSpeedSlipMPH = 0f;
            finalRelSoC = 0f;
            seconds = 0f;
            secondsIdling = 0f;
        }

        /**
         * Returns -1 when no fuel was used, for example in a BEV or a fully electric trip, instead
         * of dividing by zero.
         */
        public float mpg()
        {
            if(fuelUse<=0)
                return -1f;
            else
                return (miles/fuelUse);
        }

        /**
         * Returns -1 for a trip with no distance. The value is battery use per mile.
         */
        public float kwhpm()
        {
            if(miles<=0)
            {
                 return -1f;
            }
            else
            {
                return batteryUse/miles;
            }
        }

        /**
         * Returns -1 when no time has elapsed, for example in a one-point cycle.
         */
        public float fracIdling()
        {
            if(seconds<=0)
            {
                return -1f;
            }
            else
            {
                return secondsIdling/seconds;
            }
        }
    }//end inner class TripCSummary


  
}

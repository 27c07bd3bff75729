package miralix.prog.fastsimj2.components;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

import miralix.prog.fastsimj2.FSJSimConstants;
import miralix.prog.fastsimj2.FSJVehicleModelParameters;

/**
 * Holds one time step of a drive-cycle simulation. The public fields are the per-step outputs
 * written as one CSV row. The private fields hold the model references and the values derived from
 * them in the constructor.
 */
public class VehicleState
{
    public FSJVehicleModelParameters vehModel()
        {return vehModel;}
    
    public VehicleState(FSJSimConstants simulationConsts, FSJVehicleModelParameters vehicleModel,
        FuelConverterModel fuelConvModel, ElectMotorModel motorModel)
    {
        simConsts = simulationConsts;
        vehModel = vehicleModel;
        fcModel = fuelConvModel;
        mtModel = motorModel;
        
        // Rotational inertia of all wheels combined. It feeds cWheelInertiaKW, so the wheels'
        // stored kinetic energy adds to the acceleration demand.
        allWheelsInertia = vehModel.numWheels * vehModel.wheelInteriaKgM2;
        //calcualate total vehicle mass
        float gliderMass = vehModel.gliderKg;
        float cargoMass = vehModel.cargoKg;
        float transMass = vehModel.transKg;
        float tankMass = 0.0f, fcMass = 0.0f, essMass = 0.0f, mtMass = 0.0f;
        //gather the component masses present for the drivetrain type
        switch (vehModel.vehPtType)
        {
            case cv:
                // Fuel tank and fuel converter mass are found from energy or power divided by
                // specific energy or power. For example, 100 kW at 1 kW/kg gives 100 kg.
                tankMass = vehModel.fuelStorKwh / vehModel.fuelStorKwhPerKg;
                fcMass = vehModel.maxFuelConvKw / vehModel.fuelConvKwPerKg;
                break;
            case hev:
            case phev:
                // Battery and motor mass are a fixed base plus a part that scales with size. These
                // are present only in drivetrains that have them; types without them keep 0 kg.
                essMass = vehModel.essBaseKg + vehModel.maxEssKwh * vehModel.essKgPerKwh;
                mtMass = vehModel.mcPeBaseKg  + vehModel.maxMotorKw * vehModel.mcPeKgPerKw;
                tankMass = vehModel.fuelStorKwh / vehModel.fuelStorKwhPerKg;
                fcMass = vehModel.maxFuelConvKw / vehModel.fuelConvKwPerKg;
                break;
            case bev:
                essMass = vehModel.essBaseKg + vehModel.maxEssKwh * vehModel.essKgPerKwh;
                mtMass = vehModel.mcPeBaseKg  + vehModel.maxMotorKw * vehModel.mcPeKgPerKw;
                break;
        }
        // The total vehicle mass is used in the acceleration, ascent and rolling resistance
        // powers. It is fixed after construction.
        totalVehMass = gliderMass + cargoMass + tankMass + fcMass + mtMass + essMass + transMass; 
        //max acceleration of the car in m/s2, limited by tire friction on the drive axle
        maxAccelMS2 = vehModel.wheelCoefOfFric * vehModel.driveAxleWeightFrac * simConsts.gravity /
                (1 + (vehModel.vehCgM * vehModel.wheelCoefOfFric / vehModel.wheelBaseM) );

        highAccFCOn = false;
                
        //reset the solution vars
        resetAllButSoC(0.0f, 0.0f, 0.0f);
 
        //set the initial SoC for the drivetrain type
        switch (vehModel.vehPtType)
        {
            case hev:
                //HEV starts at the minimum SoC
                setRelSoC(0.0f);
                break;
            case phev:
            case bev:
                //PHEV and BEV start fully charged
                setRelSoC(1.0f);
                break;
            default:
                // A drivetrain type not listed above starts at relative SoC 0, which is absolute
                // SoC equal to minSoc.
                setRelSoC(0.0f);
        }
    }
    
    /**
     * Copies every per-step field plus the derived mass, inertia and acceleration limit. The model
     * references simConsts, vehModel, fcModel and mtModel are not assigned here.
     */
    public VehicleState(VehicleState other)
    {
        //copy the state values of other; the model references are not copied
        time = other.time;
        speedMPH = other.speedMPH;
        speedMS = other.speedMS;
        roadGrade = other.roadGrade;
        distSLSMeters = other.distSLSMeters;
        distSLSMiles = other.distSLSMiles;
        dragKW = other.dragKW;
        ascentKW = other.ascentKW;
        rollResKW = other.rollResKW;
        accelKW = other.accelKW;
        fricBrakeKW = other.fricBrakeKW;
        fcPowerOut = other.fcPowerOut;
        fcPowerIn = other.fcPowerIn;
        fcEffn = other.fcEffn;
        fuelUseSLS = other.fuelUseSLS;
        mtPowerOut = other.mtPowerOut;
        mtPowerIn = other.mtPowerIn;
        mtEffn = other.mtEffn;
        regenKW = other.regenKW;
        batteryUseSLS = other.batteryUseSLS;
        relSoC = other.relSoC;
        absSoC = other.absSoC;
        speedTraceSlipMPH = other.speedTraceSlipMPH;
        totalVehMass = other.totalVehMass;
        allWheelsInertia = other.allWheelsInertia;
        maxAccelMS2 = other.maxAccelMS2;
        
        highAccFCOn = other.highAccFCOn;    
    }
    
    //methods
    public void resetAllButSoC(float t, float mph, float grade)
    {
        time = t;
        speedMPH = mph;
        speedMS = speedMPH / simConsts.mphPerMps;
        roadGrade = grade;
        distSLSMeters = 0.0f; 
        distSLSMiles = 0.0f;   
        dragKW = 0.0f;
        ascentKW = 0.0f;
        rollResKW = 0.0f;
        accelKW = 0.0f;
        fricBrakeKW = 0.0f;
        fcPowerOut = 0.0f;
        fcPowerIn = 0.0f;
        fcEffn = 0.0f;
        fuelUseSLS = 0.0f;
        mtPowerOut = 0.0f;
        mtPowerIn = 0.0f;
        mtEffn = 0.0f;
        regenKW = 0.0f;
        batteryUseSLS = 0.0f;
        speedTraceSlipMPH = 0.0f;
        
        highAccFCOn = false;
    }
    public void setRelSoC(float rSoC)
    {
        float  deltaAbsSoC = vehModel.maxSoc - vehModel.minSoc ;
        relSoC = rSoC;
        absSoC = vehModel.minSoc + rSoC * deltaAbsSoC;
    }
    public void setAbsSoC(float aSoC)
    {
        absSoC = aSoC;
        float deltaAbsSoC = vehModel.maxSoc - vehModel.minSoc;
        if (deltaAbsSoC > 0.0f)
            relSoC =  (absSoC - vehModel.minSoc) / deltaAbsSoC;
        else
            relSoC = 1.0f;
    }
    //advances the state to the next time step, using the update for the vehicle's drivetrain type
    public void updateState(float nextTime, float nextSpeedMPH, float nextRoadGrade, float addAuxPower)
    {
        switch (vehModel.vehPtType)
        {
            case cv:
                updateState_CV(nextTime, nextSpeedMPH, nextRoadGrade, addAuxPower);
                break;
            case hev:
            case phev:
                updateState_HEV_PHEV(nextTime, nextSpeedMPH, nextRoadGrade, addAuxPower);
                break;
            case bev:
                updateState_BEV(nextTime, nextSpeedMPH, nextRoadGrade, addAuxPower);
                break;
            default:
                //unknown drive type: state is left unchanged
        }
    }
    
    private void updateState_BEV(float nextTime, float nextSpeedMPH, float nextRoadGrade, float addAuxPower)
    {
        //time step
        float deltaTime = cDeltaTime(time, nextTime);
        //convert the requested speed to m/s
        float nextSpeedMS = cConvSpeedMPHtoMS(nextSpeedMPH);
        //determine targetSpeed based on max acceleration and nextSpeed
        float targetSpeedMS = cTargetSpeed(nextSpeedMS, deltaTime);
        //Calculate the electric battery level approximating how much power can be added or discharged from the battery 
        float curMaxElectKW = cMaxElectKW(deltaTime, addAuxPower, false);
        //Calculate the maximum electric power motor can contribute to meet vehicle velocity requirement 
        float curMaxMcKwOut = cMaxMotorMcKWOut(deltaTime, curMaxElectKW);
        //Calculate the regen braking based on battery capacity
        float essCapChargeLim = cEssCapChargeLim(deltaTime);
        //Calcualte the motor power that can be used to charge the battery for braking 
        float curMaxMechMcKwIn = cMaxMotorMcKwIn(essCapChargeLim);

        //==== calculate power brake power required
        //Calculate the propulsion limit at the wheels based on the power the motor can provide
        float limMechKWTransToWheels = curMaxMcKwOut - vehModel.auxKw - addAuxPower;
        limMechKWTransToWheels *= vehModel.transEff;

        //drag power
        dragKW = cDragKW((speedMS + targetSpeedMS) * 0.5f);
        //acceleration power
        accelKW = cAccelKW(targetSpeedMS, deltaTime);      
        //ascent power
        ascentKW = cAscentKW(nextRoadGrade, 0.5f * (speedMS + targetSpeedMS));
        //intertia power
        float wheelInertiaKW = cWheelInertiaKW(targetSpeedMS, deltaTime);
        //rolling resistance power
        rollResKW = cRollResKW(0.5f * (speedMS + targetSpeedMS));

        //==== max transmission power at wheels - required + regen (Drag, Accel, Ascent, Wheel Inertia, Rolling) power
        float sumKWReqToWheel = dragKW + accelKW + ascentKW + wheelInertiaKW + rollResKW;
        //max regen braking based on maximum available vehicle regen
        float contrLimPercentRegen = maxContrLimPercentRegen(vehModel.maxRegen, (0.5f * (speedMPH + (targetSpeedMS * simConsts.mphPerMps))));
        // Regen is only possible when the wheel demand is negative. It is capped by the motor's
        // charge-limited intake and by the speed-dependent regen fraction, and it is never
        // negative.
        regenKW = Math.max(0, Math.min(curMaxMechMcKwIn, -sumKWReqToWheel * contrLimPercentRegen));
        //braking power not covered by regen goes to the friction brakes
        fricBrakeKW = - Math.min(0.0f, sumKWReqToWheel + regenKW);

        float transKwOutReq = sumKWReqToWheel + fricBrakeKW;//total power that needs to leave (simply flow) through the transmission
        float adjustSpeedMSStep = 0.01f;
        float adjustedSpeedMS = targetSpeedMS;
        float kWShortage = limMechKWTransToWheels - transKwOutReq;
        //reduce the target speed until the required power is within the limit
        while (kWShortage < 0.0f && adjustedSpeedMS > adjustSpeedMSStep) 
        {
            adjustedSpeedMS += -adjustSpeedMSStep;
            dragKW = cDragKW(0.5f * (speedMS + adjustedSpeedMS));
            accelKW = cAccelKW(adjustedSpeedMS, deltaTime);
            ascentKW = cAscentKW(nextRoadGrade, 0.5f * (speedMS + adjustedSpeedMS));
            wheelInertiaKW = cWheelInertiaKW(adjustedSpeedMS, deltaTime);
            rollResKW = cRollResKW(0.5f * (speedMS + adjustedSpeedMS));

            sumKWReqToWheel = dragKW + accelKW + ascentKW + wheelInertiaKW + rollResKW;

            contrLimPercentRegen = maxContrLimPercentRegen(vehModel.maxRegen, 0.5f * (speedMPH + (adjustedSpeedMS * simConsts.mphPerMps)));
            regenKW = Math.max(0, Math.min(curMaxMechMcKwIn, -sumKWReqToWheel * contrLimPercentRegen));

            fricBrakeKW = - Math.min(0.0f, sumKWReqToWheel + regenKW);
            transKwOutReq = sumKWReqToWheel + fricBrakeKW;
            kWShortage = limMechKWTransToWheels - transKwOutReq;
        }
        //update vehicle distance 
        distSLSMeters = 0.5f * deltaTime * (adjustedSpeedMS + speedMS);
        distSLSMiles = distSLSMeters / simConsts.metersPerMile;
        speedMS = adjustedSpeedMS;
        speedMPH = speedMS * simConsts.mphPerMps;
        time = nextTime;
        roadGrade = nextRoadGrade;

        //==== Perform Component Calculations
        float achievedTransPowerInKW = 0.0f;
        // The transmission loss increases the input needed when driving and reduces the power
        // recovered when braking.
        if (transKwOutReq >= 0)
            achievedTransPowerInKW = transKwOutReq / vehModel.transEff;
        else
            achievedTransPowerInKW = transKwOutReq * vehModel.transEff;

        //BEV case
        //Motor makes up all the power shortage not covered by the brakes. If shortage, pull down the motor. (achievedTransPowerInKW is negative)
        float achievedMotorKWOut = achievedTransPowerInKW;
        //check if the required power rate is within the regenerative range of the motor, otherwise we will frictional brake
        if (achievedTransPowerInKW < 0)
            achievedMotorKWOut = -Math.min(curMaxMechMcKwIn, -achievedTransPowerInKW);

        float mcElecKwInAch = 0.0f;
        // When generating, the electrical power is the smaller magnitude of the map output and the
        // minimum-efficiency bound. Keeping that bound means the recovered power is never more
        // than what minMotorEff allows.
        if (achievedMotorKWOut < 0) // generating, so now lets check to correctly calculate negative power using motor efficiency
            mcElecKwInAch = (-Math.max(mtModel.outputPowerKW(- achievedMotorKWOut), -mtModel.minMotorEff() * achievedMotorKWOut));
        else if (achievedMotorKWOut > 0)
            mcElecKwInAch = mtModel.inputPowerKW(achievedMotorKWOut);
        //achieved total ess KW out either being charged by regen braking or being discharged by the battery to drive the BEV
        float essKwOutAch = mcElecKwInAch + vehModel.auxKw + addAuxPower;

        //----Calculate the efficiency
        mtPowerOut = achievedMotorKWOut;
        mtPowerIn = mcElecKwInAch;
        mtEffn = 0;
        if (mtPowerIn > 0) mtEffn = mtPowerOut / mtPowerIn;
        // When regenerating, the efficiency is electrical over mechanical, so both cases give a
        // ratio and not its inverse.
        if (mtPowerIn < 0) mtEffn = mtPowerIn / mtPowerOut;
        regenKW = 0;
        if (mtPowerIn < 0) regenKW = -mtPowerIn;

        //----Battery calculations
        batteryUseSLS = essKwOutAch * deltaTime / 3600; //battery energy used in this step in kWh
        // Half of the round-trip loss is applied each way. With efficiency 0.81 the factor is 0.9:
        // charging 1 kWh stores 0.9 kWh, and delivering 1 kWh draws about 1.11 kWh.
        if (batteryUseSLS < 0) 
            batteryUseSLS *= (float) Math.sqrt(vehModel.essRountTripEff);
        else 
            batteryUseSLS /= (float) Math.sqrt(vehModel.essRountTripEff);

        // Positive use lowers absSoC. The SoC is not clamped here, so it can go outside minSoc to
        // maxSoc.
        float deltaAbsSoC = batteryUseSLS / vehModel.maxEssKwh; // change in SoC between the two steps
        absSoC += -deltaAbsSoC;
        relSoC = (absSoC - vehModel.minSoc) / (vehModel.maxSoc - vehModel.minSoc);
        //difference between requested and achieved speed
        speedTraceSlipMPH = nextSpeedMPH - speedMPH;
    }
    
    /*
    Hybrid (HEV and PHEV) update: power demand at the wheels is split between the
    motor and the fuel converter; speed is reduced when the combined limit is not enough.
    */
    private void updateState_HEV_PHEV(float nextTime, float nextSpeedMPH, float nextRoadGrade, float addAuxPower)
    {
        float deltaTime = cDeltaTime(time, nextTime);  //to set time step
        // try to achieve next target speed
        float nextSpeedMS = cConvSpeedMPHtoMS(nextSpeedMPH);
        // limit the target speed by the max acceleration
        float targetSpeedMS = cTargetSpeed(nextSpeedMS, deltaTime);

        //==== Calculate the instantaneous limits imposed by the PE components
        // calculates max fuel converter output power
        float limFCOut = cLimFCOut(deltaTime);
        // calculates current, with efficiency, max electric battery level approximating how much power can be added or discherged from battery to or from 
        //traction motor and other auxiliaries
        float curMaxElectKW = cMaxElectKW(deltaTime, addAuxPower, true);

        // max mechanical output of the motor
        float curMaxMcKwOut = cMaxMotorMcKWOut(deltaTime, curMaxElectKW);
        // calculates current battery capacity limit on charging
        float essCapChargeLim = cEssCapChargeLim(deltaTime);
        // motor regen power limit given the battery charge limit
        float curMaxMechMcKwIn = cMaxMotorMcKwIn(essCapChargeLim);


        //=== keep the fuel converter on for high acceleration while SoC is within the buffer above the minimum
        if (highAccFCOn) 
            if (absSoC < vehModel.minSoc + vehModel.percHighAccBuf) 
                highAccFCOn = true;
            else 
                highAccFCOn = false;
        // force the fuel converter on if batt SOC is below the min level
        if (absSoC < vehModel.minSoc) 
            highAccFCOn = true;

        // Calculate the limit for propulsion based on power provided by the fuel converter and the motor
        float limMechKWTransToWheels = limFCOut + curMaxMcKwOut;			
        // With the flag set, the auxiliary loads come off the traction limit because the fuel
        // converter carries them. Otherwise the battery carries them.
        if (highAccFCOn) 
            limMechKWTransToWheels += (- vehModel.auxKw) - addAuxPower;
        // subtract any electrical deficit
        limMechKWTransToWheels += Math.min(0.0f, curMaxElectKW);
        limMechKWTransToWheels *= vehModel.transEff;


        //==== calculate vehicle's forces from imposed pre-calculated  power calaculation
        dragKW = cDragKW((speedMS + targetSpeedMS) * 0.5f);   
        accelKW = cAccelKW(targetSpeedMS, deltaTime);      
        ascentKW = cAscentKW(nextRoadGrade, 0.5f * (speedMS + targetSpeedMS));
        float wheelInertiaKW = cWheelInertiaKW(targetSpeedMS, deltaTime);
        rollResKW = cRollResKW(0.5f * (speedMS + targetSpeedMS));

        //=== based on power requirement: max transmission power at wheels = required + regen = (Drag, Accel, Ascent, Wheel Inertia, Rolling) power
        float sumKWReqToWheel = dragKW + accelKW + ascentKW + wheelInertiaKW + rollResKW;
        //=== max regen braking based on maximum available vehicle regen => <= 1.0
        float contrLimPercentRegen = maxContrLimPercentRegen(vehModel.maxRegen, (0.5f * (speedMPH + (targetSpeedMS * simConsts.mphPerMps))));
        //=== determine actual required KW out of motor based on regen Braking
        regenKW = Math.max(0, Math.min(curMaxMechMcKwIn, -sumKWReqToWheel * contrLimPercentRegen));  
        // braking power not covered by regen goes to the friction brakes
        fricBrakeKW = - Math.min(0.0f, sumKWReqToWheel + regenKW);
        //==== Shortage in power at wheels. with initial targetSpeedMS and available limMechKWTransToWheels propulsion trying to push towards the goal
        float transKwOutReq = sumKWReqToWheel + fricBrakeKW;
        float adjustSpeedMSStep = 0.01f;
        float adjustedSpeedMS = targetSpeedMS;
        float kWShortage = limMechKWTransToWheels - transKwOutReq; 
        // This is the same speed reduction loop as the BEV case. Here the limit is the combined
        // fuel converter and motor limit.
        while (kWShortage < 0.0f && adjustedSpeedMS > adjustSpeedMSStep) 
        { // slow down to match 
            adjustedSpeedMS += -adjustSpeedMSStep;
            dragKW = cDragKW(0.5f * (speedMS + adjustedSpeedMS));
            accelKW = cAccelKW(adjustedSpeedMS, deltaTime);
            ascentKW = cAscentKW(nextRoadGrade, 0.5f * (speedMS + adjustedSpeedMS));
            wheelInertiaKW = cWheelInertiaKW(adjustedSpeedMS, deltaTime);
            rollResKW = cRollResKW(0.5f * (speedMS + adjustedSpeedMS));

            sumKWReqToWheel = dragKW + accelKW + ascentKW + wheelInertiaKW + rollResKW;

            contrLimPercentRegen = maxContrLimPercentRegen(vehModel.maxRegen, 0.5f * (speedMPH + (adjustedSpeedMS * simConsts.mphPerMps)));
            regenKW = Math.max(0, Math.min(curMaxMechMcKwIn, -sumKWReqToWheel * contrLimPercentRegen));
            fricBrakeKW = - Math.min(0.0f, sumKWReqToWheel + regenKW);
            transKwOutReq = sumKWReqToWheel + fricBrakeKW;
            kWShortage = limMechKWTransToWheels - transKwOutReq;
        }
        //=== update vehicle distance, speed and time
        distSLSMeters = 0.5f * deltaTime * (adjustedSpeedMS + speedMS);
        distSLSMiles = distSLSMeters / simConsts.metersPerMile;
        speedMS = adjustedSpeedMS;
        speedMPH = speedMS * simConsts.mphPerMps;
        time = nextTime;
        roadGrade = nextRoadGrade;

        //==== Perform Component Calculations with achievable transmission power 
        float achievedTransPowerInKW = 0.0f;
        if (transKwOutReq >= 0) achievedTransPowerInKW = transKwOutReq / vehModel.transEff;
        else achievedTransPowerInKW = transKwOutReq * vehModel.transEff;

        //split the transmission power between motor and fuel converter within their limits
        float achievedMotorKWOut = cHybridMotorKWOut(achievedTransPowerInKW, curMaxMechMcKwIn, addAuxPower, curMaxElectKW, essCapChargeLim, curMaxMcKwOut,
            limFCOut);
        float mcElecKwInAch = 0.0f;
        if (achievedMotorKWOut < 0) // generating, so now lets check to correctly calculate negative power using motor efficiency
            mcElecKwInAch = (-Math.max(mtModel.outputPowerKW(- achievedMotorKWOut), -mtModel.minMotorEff() * achievedMotorKWOut));
        else if (achievedMotorKWOut > 0)
            mcElecKwInAch = mtModel.inputPowerKW(achievedMotorKWOut);

        //achieved total ess KW out either being charged by regen braking or being discharged by the battery to drive the PHEV
        float essKwOutAch = mcElecKwInAch;
        // Auxiliary power is counted against the battery or the fuel converter, never both,
        // depending on the flag. The two branches below must stay in step.
        if (!highAccFCOn) 
            essKwOutAch += vehModel.auxKw + addAuxPower;

        //=== achieved fuel converter power
        float fcKWOutAch = achievedTransPowerInKW - achievedMotorKWOut;
        if (highAccFCOn) fcKWOutAch += vehModel.auxKw + addAuxPower;

        //==== Calculate the achieved motor efficiency
        mtPowerOut = achievedMotorKWOut;
        mtPowerIn = mcElecKwInAch;
        mtEffn = 0;
        if (mtPowerIn > 0) 
            mtEffn = mtPowerOut / mtPowerIn;
        if (mtPowerIn < 0) 
            mtEffn = mtPowerIn / mtPowerOut;
        regenKW = 0;
        if (mtPowerIn < 0) 
            regenKW = -mtPowerIn;

        //=== battery calculations
        batteryUseSLS = essKwOutAch * deltaTime / 3600;
        if (batteryUseSLS < 0) 
            batteryUseSLS *= (float) Math.sqrt(vehModel.essRountTripEff);
        else 
            batteryUseSLS /= (float) Math.sqrt(vehModel.essRountTripEff);
        // change in SoC between the two steps
        float deltaAbsSoC = batteryUseSLS / vehModel.maxEssKwh;
        absSoC += -deltaAbsSoC;
        relSoC = (absSoC - vehModel.minSoc) / (vehModel.maxSoc - vehModel.minSoc);

        //=== Fuel Converter calculations
        fcPowerOut = fcKWOutAch;
        fcPowerIn = 0.0f;
        if (fcPowerOut > 0) 
            fcPowerIn = fcModel.inputPowerKW(fcPowerOut);
        //efficiency stays 0 while the fuel converter is off
        fcEffn = 0.0f;
        if (fcPowerIn > 0) 
            fcEffn = fcPowerOut / fcPowerIn;
        // Fuel energy in kWh over the step is converted to gallons of diesel or gasoline
        // equivalent, depending on the fuel converter type.
        float kwhIn = fcPowerIn * deltaTime / 3600;

        if (vehModel.fcEffType == FuelConverterEffType.diesel) 
            fuelUseSLS = kwhIn / simConsts.kWhPerGalDiesel;
        else 
            fuelUseSLS = kwhIn / simConsts.kWhPerGGE;

        //difference between requested and achieved speed
        speedTraceSlipMPH = nextSpeedMPH - speedMPH;
    }
    
    /*
    Conventional vehicle update: all power at the wheels and auxiliaries comes from the fuel converter.
    */
    private void updateState_CV(float nextTime, float nextSpeedMPH, float nextRoadGrade, float addAuxPower)
    {
        float deltaTime = cDeltaTime(time, nextTime);
        //convert the requested speed to m/s
        float nextSpeedMS = cConvSpeedMPHtoMS(nextSpeedMPH);
        //determine targetSpeed based on max acceleration and nextSpeed
        float targetSpeedMS = cTargetSpeed(nextSpeedMS, deltaTime);

        //Calculate the FC power limit based on the fuel storage and fuel converter ramp limits
        float limFCOut = cLimFCOut(deltaTime);

        //Calcualte the limit for traction power
        float limMechKWTransToWheels = limFCOut - vehModel.auxKw - addAuxPower;
        limMechKWTransToWheels *= vehModel.transEff;

        //=== calculate vehicle's forces from imposed pre-caculated power calculation
        //drag power
        dragKW = cDragKW((speedMS + targetSpeedMS) * 0.5f);
        //acceleration power
        accelKW = cAccelKW(targetSpeedMS, deltaTime);      
        //ascent power
        ascentKW = cAscentKW(nextRoadGrade, 0.5f * (speedMS + targetSpeedMS));
        //intertia power
        float wheelInertiaKW = cWheelInertiaKW(targetSpeedMS, deltaTime);
        //rolling resistance power
        rollResKW = cRollResKW(0.5f * (speedMS + targetSpeedMS));

        //total power at wheels required including all components
        float sumKWReqToWheel = dragKW + accelKW + ascentKW + wheelInertiaKW + rollResKW;

        // With no regen path, all negative wheel demand goes to the friction brakes, so the demand
        // seen by the transmission is never below 0.
        fricBrakeKW = - Math.min(0.0f, sumKWReqToWheel);

        //power shortage at the wheels for the target speed
        float kWShortage = limMechKWTransToWheels - (sumKWReqToWheel + fricBrakeKW);
        float adjustSpeedMSStep = 0.01f;
        float adjustedSpeedMS = targetSpeedMS;
        while (kWShortage < 0.0f && adjustedSpeedMS > adjustSpeedMSStep) // slow down to match
        {
            adjustedSpeedMS += -adjustSpeedMSStep;
            //drag, accel, ascent, whell inertia, rolling res powers are recomputed for the reduced speed
            dragKW = cDragKW(0.5f * (speedMS + adjustedSpeedMS));
            accelKW = cAccelKW(adjustedSpeedMS, deltaTime);
            ascentKW = cAscentKW(nextRoadGrade, 0.5f * (speedMS + adjustedSpeedMS));
            wheelInertiaKW = cWheelInertiaKW(adjustedSpeedMS, deltaTime);
            rollResKW = cRollResKW(0.5f * (speedMS + adjustedSpeedMS));

            sumKWReqToWheel = dragKW + accelKW + ascentKW + wheelInertiaKW + rollResKW;
            fricBrakeKW = - Math.min(0.0f, sumKWReqToWheel);
            kWShortage = limMechKWTransToWheels - (sumKWReqToWheel + fricBrakeKW);
        }

        //=== update vehicle distance, speed and time
        distSLSMeters = 0.5f * deltaTime * (adjustedSpeedMS + speedMS);
        distSLSMiles = distSLSMeters / simConsts.metersPerMile;
        speedMS = adjustedSpeedMS;
        speedMPH = speedMS * simConsts.mphPerMps;
        time = nextTime;
        roadGrade = nextRoadGrade;

        //==== Calculate Fuel Converter power and FC fuel consumption
        fcPowerOut = (sumKWReqToWheel + fricBrakeKW) / vehModel.transEff + vehModel.auxKw + addAuxPower;
        fcPowerIn = fcModel.inputPowerKW(fcPowerOut);
        // No check for zero is made here, unlike the hybrid path. fcPowerIn is assumed to be
        // greater than 0.
        fcEffn = fcPowerOut / fcPowerIn;
        float kwhIn = fcPowerIn * deltaTime / 3600;

        if (vehModel.fcEffType == FuelConverterEffType.diesel) 
            fuelUseSLS = kwhIn / simConsts.kWhPerGalDiesel;
        else 
            fuelUseSLS = kwhIn / simConsts.kWhPerGGE;

        //difference between requested and achieved speed
        speedTraceSlipMPH = nextSpeedMPH - speedMPH;
    }
    
    //helper computing methods
    //----calculate time step
    private float cDeltaTime(float curTime, float nextTime)
    {return nextTime - curTime;}
    //----change between the speed units
    private float cConvSpeedMPHtoMS(float mph) {return mph / simConsts.mphPerMps;}
    //----determine targetSpeed based on max acceleration and nextSpeed from input
    private float cTargetSpeed(float nextSpeedMPS, float deltaTime)
    {
        //speed in meters per second
        if (nextSpeedMPS < 0) 
            nextSpeedMPS = 0.0f;
        //maximum speed change possible in one step
        float maxDeltaSpeedMS = maxAccelMS2 * deltaTime;
        float reqSpeedMS = nextSpeedMPS;
        //clamp the requested speed to the reachable range
        if (reqSpeedMS > speedMS + maxDeltaSpeedMS) 
            reqSpeedMS = speedMS + maxDeltaSpeedMS;
        if (reqSpeedMS < speedMS - maxDeltaSpeedMS) 
            reqSpeedMS = speedMS - maxDeltaSpeedMS;
        return reqSpeedMS;
    }
    //----Calculate the FC power limit based on the fuel storage and fuel converter limits
    private float cLimFCOut(float deltaTime)
    {
        //both limits ramp up from the previous achieved fuel converter power towards their peak power
        float limFuelStoreKW = Math.min(vehModel.maxFuelStorKw, fcPowerOut + vehModel.maxFuelStorKw * (deltaTime / vehModel.fuelStorSecsToPeakPwr)); 
        float limFCOut = Math.min(vehModel.maxFuelConvKw, fcPowerOut + vehModel.maxFuelConvKw * (deltaTime / vehModel.fuelConvSecsToPeakPwr));
        limFCOut = Math.min(limFCOut, limFuelStoreKW);
        return limFCOut;
    }    
    //---calculate drag power
    private float cDragKW(float speed)
    {
        // Drag power is proportional to the cube of speed. Doubling the average speed gives eight
        // times the drag power.
        return 0.5f * simConsts.airDensity * vehModel.dragCoef * vehModel.frontalAreaM2 * (float)Math.pow(speed, 3.0) / kW;
    }
    //----calculate acceleration power, based on mass, velocity and time 
    private float cAccelKW(float targetSpeedMS, float deltaTime)
    {
        // This is the change in kinetic energy divided by the step. It is negative when slowing
        // down, which is where regen and friction braking come from. A deltaTime of 0 divides by
        // zero.
        return 0.5f * totalVehMass * (targetSpeedMS * targetSpeedMS - speedMS * speedMS) / (deltaTime * kW);
    }
    //----calculate ascent power force using current speed, nextRoadGrade, and car mass
    private float cAscentKW(float nextRoadGrade, float speed)
    {
        // The grade is a rise over run ratio. atan turns it into an angle, so a grade of 0.1 gives
        // a sine of about 0.0995.
        return totalVehMass * simConsts.gravity * (float)Math.sin(Math.atan(nextRoadGrade)) * speed / kW;
    }
    // calculate wheel inertia power from the current and target speed over deltaTime
    private float cWheelInertiaKW(float targetSpeedMS, float deltaTime)
    {
        //change of wheel kinetic energy 0.5*I*w^2 over the time step, in kW
        float curWheelRadPS = speedMS / vehModel.wheelRadiusM;
        float reqWheelRadPS = targetSpeedMS / vehModel.wheelRadiusM;
        return 0.5f * allWheelsInertia * (reqWheelRadPS * reqWheelRadPS - curWheelRadPS * curWheelRadPS) / (deltaTime * kW);
    }
    //----calculate and return the Roll Resistance Power in KWs
    private float cRollResKW(float speed) 
    {return simConsts.gravity * totalVehMass * vehModel.wheelRrCoef * speed / kW;}
    
    //----calculate max electric KW available based on the vehicle class state, deltaTime, input auxillary power, and maximum ESS rate limit
    private float cMaxElectKW(float deltaTime, float aaux, boolean useMinSoCLimit)
    //-------calculate battery level approximating how much power can be added or discherged from battery
    {
        float essCapDischargeLim = vehModel.maxEssKw;
        if (vehModel.useMotorKwInsteadOfESS)
            essCapDischargeLim =  vehModel.maxMotorKw/vehModel.motorPeakEff;
        if (useMinSoCLimit) //hybrids: limit by the energy above minSoc
        {
            // The energy above minSoc, less the one-way loss and spread over the step, caps the
            // discharge so one step cannot take the SoC below the minimum.
            essCapDischargeLim = Math.min(vehModel.maxEssKwh * (float)Math.sqrt(vehModel.essRountTripEff) * 3600 *
                (absSoC - vehModel.minSoc) / deltaTime, essCapDischargeLim);
            if (absSoC < vehModel.minSoc) 
                essCapDischargeLim = 0.0f;		// if below minSoC, cap discharge at zero
        }
        else  // BEV
            essCapDischargeLim = Math.min(vehModel.maxEssKwh * (float)Math.sqrt(vehModel.essRountTripEff) * 3600 *
                (1.0f - vehModel.minSoc) / deltaTime, essCapDischargeLim);
        
        return essCapDischargeLim - vehModel.auxKw - aaux;
    }
    //----calculate max motor output from the available electric power and the motor ramp limit
    private float cMaxMotorMcKWOut(float deltaTime, float curMaxElectKW)
    {
        float curMaxMcKwOut = 0;
        if (curMaxElectKW > 0)
            curMaxMcKwOut = mtModel.outputPowerKW(curMaxElectKW);
        //motor output ramps up towards maxMotorKw over motorSecsToPeakPwr
        curMaxMcKwOut = Math.min(curMaxMcKwOut, (Math.abs(mtPowerOut) + deltaTime * vehModel.maxMotorKw / vehModel.motorSecsToPeakPwr));
        return Math.max(curMaxMcKwOut, -vehModel.maxMotorKw);  // no lower than the negative motor rating
    }
    //----calculate limit for the battery capacity to be regenerated or charged to the max limit
    private float cEssCapChargeLim(float deltaTime)
    {
        float essCapDischargeLim = vehModel.maxEssKw;
        if (vehModel.useMotorKwInsteadOfESS) 
            essCapDischargeLim = vehModel.maxMotorKw / vehModel.motorPeakEff;
        // charge limit from the remaining capacity up to maxSoc
        float essCapChargeLim = Math.max(vehModel.maxEssKwh * (vehModel.maxSoc - absSoC) * 3600 / 
            ((float) Math.sqrt(vehModel.essRountTripEff) * deltaTime), 0.0f);
        essCapChargeLim = Math.min(essCapChargeLim, essCapDischargeLim);
        return essCapChargeLim;
    }
    //----calcualte Motor power that can be used to charge the battery for braking
    private float cMaxMotorMcKwIn(float essCapChargeLim)
    {
        //Calculate Motor regen power limit
        float essLimMcRegenKw = 0.0f;
        // Without charge room there is no motor intake, and regen stays 0 in the callers.
        if (essCapChargeLim > 0) //essCapChargeLim should > 0 for regenerative braking
            essLimMcRegenKw = mtModel.inputPowerKW(essCapChargeLim);
        return Math.min(essLimMcRegenKw, vehModel.maxMotorKw);
    }
    //=== check the maximum percentage regnerative Power level limit based on contrLimit
    private static float maxContrLimPercentRegen(float maxRegenFrac, float mph)
    {
        float min_mph_fullSpeed_c = 1.0f; //min_mph_change_full_speed_gain
        float max_mph_regen_c = 0.90f;
        // This is a logistic ramp on speed. At 0 mph, exp(-0.9) is about 0.407, so the result is
        // maxRegen/407.6, almost none. At 10 mph, 1000*exp(-9.9) is about 0.05, so the result is
        // about 0.95*maxRegen.
        return maxRegenFrac / (1.0f + 1000.0f * (float) Math.exp(-max_mph_regen_c * (min_mph_fullSpeed_c + mph)));
    }
    //----calculate the motor power that will contribute expenditure of an electric energy 
    //If the required traction power, i.e. achieved Power at wheels, is greater than what motor can provide, fuel converter will assist.
    private float cHybridMotorKWOut(float achievedTransPowerInKW, float curMaxMechMcKwIn, float addAuxPower, float curMaxElectKW,
        float essCapChargeLim, float curMaxMcKwOut, float limFCOut)
    {
        // If negative power is required, for regen braking, regulate the regen power that motor can provide
        float achievedMotorKWOut = 0.0f;
        // Braking uses the motor up to its charge-limited intake. The remainder is handled by the
        // fuel converter balance in the caller.
        if (achievedTransPowerInKW < 0) //<- Negative power here
            achievedMotorKWOut = -Math.min(curMaxMechMcKwIn, -achievedTransPowerInKW);
        else 	// must be either FC charging or EV, need to determine if battery charged or not
        {	
            //electric power the motor would need to drive all-electric
            float mcKwReqFromEss4AE = 0.0f;
            if (achievedTransPowerInKW > 0)
                mcKwReqFromEss4AE = mtModel.inputPowerKW(achievedTransPowerInKW);
            float allElectEssKW = mcKwReqFromEss4AE + vehModel.auxKw + addAuxPower; //total desired energy requirements for the car including the auxiliary system   
            float essDesiredDischgKw; //desired battery discharge power
            //====determine desired ESS KW based on the a. vehicle velocity, b. cyclic power required, c. last state of high Acceleration status
            if (speedMPH > vehModel.mphFcOn || allElectEssKW >= vehModel.kwDemandFcOn || highAccFCOn) 
            {
                switch (vehModel.controlStrategy) 
                {
                    case engineEfficiency:
                        float fcEffDesiredDischgKw = 0.0f;                            
                        float tPwr = achievedTransPowerInKW + vehModel.auxKw + addAuxPower;
                        //if KW reqired in less than KW availability then use the available 
                        if (allElectEssKW <= curMaxElectKW && allElectEssKW <= vehModel.percFcPwrDoneElec * vehModel.maxFuelConvKw  && allElectEssKW > 0) 
                            fcEffDesiredDischgKw = allElectEssKW; 
                        else
                            if (tPwr < fcModel.powerAtMaxEffKW() && tPwr > 0 && vehModel.vehPtType == VehicleDriveTrainType.hev) 
                                fcEffDesiredDischgKw = Math.max(-essCapChargeLim, -fcModel.powerAtMaxEffKW() + tPwr);
                            else
                                if (tPwr > fcModel.powerAtMaxEffKW() && tPwr > 0) 
                                    fcEffDesiredDischgKw = Math.min(curMaxElectKW, tPwr - fcModel.powerAtMaxEffKW());
                        //determine Desired Discharge KW based on fcEffDesiredDischgKw
                        essDesiredDischgKw = fcEffDesiredDischgKw;
                        break;
                    default:
                        //kinetic energy strategy: steer SoC towards a speed dependent target
                        float mxT2, keDesiredDischgKw;
                        // ---determine the percentage between mph
                        float percToLowSocMph = Math.min(1.0f, (speedMPH - vehModel.maxSocMph) / (vehModel.minSocMph - vehModel.maxSocMph));
                        float curSocTarget = vehModel.maxSoc + percToLowSocMph 
                            * ((vehModel.maxSoc - vehModel.minSoc) * vehModel.percUsableSocPassBuf + vehModel.minSoc - vehModel.maxSoc);
                        if (highAccFCOn) 
                            mxT2 = (absSoC - (vehModel.minSoc + vehModel.percHighAccBuf)) * 100 * vehModel.chgKwPerPercOff;
                        else
                            if (absSoC >= curSocTarget)
                                mxT2 = (absSoC - curSocTarget) * 100 * vehModel.assistKwPerPercOff; // if soc is above target then discharge
                            else
                                mxT2 = (absSoC - curSocTarget) * 100 * vehModel.chgKwPerPercOff; // if soc is below target, then charge
                        // The kinetic energy strategy request is clamped to ±maxMotorKw.
                        keDesiredDischgKw = Math.min(vehModel.maxMotorKw, Math.max(-vehModel.maxMotorKw, mxT2)); 
                        essDesiredDischgKw = keDesiredDischgKw;
                        break;
                }
            } 
            else
                essDesiredDischgKw = allElectEssKW;
            float essDesiredMcElecKwIn = essDesiredDischgKw - vehModel.auxKw - addAuxPower;
            float mcDesiredKwOut = 0.0f;
            // When the desired electrical power equals the all-electric motor input within this
            // tolerance, the transmission power is used directly. This avoids a round trip through
            // the motor maps.
            float zTol = 0.00002f;
            if (essDesiredMcElecKwIn != 0.0f) 
            {
                if (Math.abs(essDesiredMcElecKwIn - mcKwReqFromEss4AE) <= zTol) 
                    mcDesiredKwOut = achievedTransPowerInKW;	// same value
                else
                {
                    if (essDesiredMcElecKwIn > 0) 
                        mcDesiredKwOut = mtModel.outputPowerKW(essDesiredMcElecKwIn);
                    else 
                        mcDesiredKwOut = -mtModel.inputPowerKW(-essDesiredMcElecKwIn);
                }
            }
            // the motor must cover what the fuel converter cannot, within its charge and output limits
            float minMcKw2HelpFc = achievedTransPowerInKW - limFCOut;
            float maxMcKWChgBatt = Math.max(mcDesiredKwOut, -curMaxMechMcKwIn);
            achievedMotorKWOut = Math.min(Math.max(minMcKw2HelpFc, maxMcKWChgBatt), curMaxMcKwOut);
            if (achievedMotorKWOut > achievedTransPowerInKW) 
                achievedMotorKWOut = achievedTransPowerInKW;
        }
        return achievedMotorKWOut;
    }
    
    //methods for output printing
    public static String getHeaderString() 
    {
        return "time,"
            + "speedMPH,"
            + "speedMS,"
            + "roadGrade,"
            + "distSLSMeters,"
            + "distSLSMiles,"
            + "dragKW,"
            + "ascentKW,"
            + "rollResKW,"
            + "accelKW,"
            + "fricBrakeKW,"
            + "fcPowerOut,"
            + "fcPowerIn,"
            + "fcEffn,"
            + "fuelUseSLS,"
            + "mtPowerOut,"
            + "mtPowerIn,"
            + "mtEffn,"
            + "regenKW,"
            + "batteryUseSLS,"
            + "relSoC,"
            + "absSoC,"
            + "speedTraceSlipMPH";
    }
    
    @Override
    public String toString()
    {
       return time+","+speedMPH+","+speedMS+","+roadGrade+","+distSLSMeters+","+distSLSMiles+","
            +dragKW+","+ascentKW+","+rollResKW+","+accelKW+","+fricBrakeKW+","
            +fcPowerOut+","+fcPowerIn+","+fcEffn+","+fuelUseSLS+","+
            mtPowerOut+","+mtPowerIn+","+mtEffn+","+regenKW+","+batteryUseSLS+","+
            relSoC+","+absSoC+","+speedTraceSlipMPH;
    }
    
    /**
     * Writes a header plus one row per state, in the order of getHeaderString. A null element
     * stops writing with an exception; an IOException is thrown on as an UncheckedIOException.
     */
    public static void writeArrayToFile(String fname, VehicleState[]aRec)
    {
        String lsep = System.getProperty("line.separator");
        try (FileWriter fWriter = new FileWriter(fname))
        {
            fWriter.append(getHeaderString());
            fWriter.append(lsep);
            for (int i = 0; i < aRec.length; i++)
            {
                fWriter.append(aRec[i].toString());
                fWriter.append(lsep);
            }
            fWriter.flush();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }

    }
    
    //public states data
    public float time; //time s
    public float speedMPH; //speed mph
    public float speedMS; //speed m/s used for further calculations 
    public float roadGrade; //road grade
    public float distSLSMeters; //distance m 
    public float distSLSMiles; //miles
    public float dragKW;
    public float ascentKW;
    public float rollResKW;
    public float accelKW;
    public float fricBrakeKW;
    public float fcPowerOut;
    public float fcPowerIn;
    public float fcEffn;
    public float fuelUseSLS;
    public float mtPowerOut;
    public float mtPowerIn;
    public float mtEffn;
    public float regenKW;
    public float batteryUseSLS;
    public float relSoC;
    public float absSoC;
    public float speedTraceSlipMPH;
    
    //private states data
    private FSJSimConstants simConsts;
    private FSJVehicleModelParameters vehModel;
    private FuelConverterModel fcModel ;
    private ElectMotorModel mtModel;
    private float totalVehMass;
    private float allWheelsInertia;
    /**
     * The factor from W to kW. It is an int, so it is widened to float in the divisions.
     */
    private static final int kW = 1000;
    private float maxAccelMS2;
    private boolean highAccFCOn;
}

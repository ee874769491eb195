package unnamed;

public class ResponseTask extends CharacteristicWriteTask {

    private float speed;

    public ResponseTask(float speed) {
        // Writes the speed as HundredthsCommandA0; failures report 100209.
        super(new HundredthsCommandA0(speed), 100209);
        this.speed = speed;
    }

    @Override
    protected String taskName() {
        return "ResponseTask";
    }

    public float getSpeed() {
        return speed;
    }
}

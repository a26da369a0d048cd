package dalbelio.disciples;

public class ArmyCharacter
{
	public byte movePoints, vision;
	public byte x, y;
	public int globalX, globalY;
	public byte owner;
	public byte leader = -1;
	public byte leadership;
	public boolean visible;
	public byte id;
	public byte heroName;
	public short[] units = {-1, -1, -1, -1, -1, -1};
	public boolean[] abilities = new boolean[14];
	public byte[] slot = new byte[64];
	public byte slotcount;
	public byte[] counts = new byte[64];
	public byte[] inhand = {-1, -1};
	public byte handcount;
	public byte[] equip = {-1, -1, -1, -1, -1, -1};
	public boolean isInTownAdditionalCheck;

	public int maxMP(int owner, boolean full) { return 0; }
	public int unitsCount() { return 0; }
	public int artefactType(byte artId) { return 0; }
	public boolean isEquipped(byte slotIndex) { return false; }
	public boolean isHandEquip(byte slotIndex) { return false; }
	public void artefactEquip(byte slotIndex) { }
	public void artefactUnEquip(byte slotIndex) { }
	public void handEquip(byte slotIndex) { }
	public void handUnEquip(byte slotIndex) { }
	public void delArtefact(byte slotIndex) { }
	public void postAbilitySelect(byte ability) { }
}

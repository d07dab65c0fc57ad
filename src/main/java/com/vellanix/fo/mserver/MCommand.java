package com.vellanix.fo.mserver;

public enum MCommand
{
	LOGIN(0, "L"), QUIT(1, "Q"), BROADCAST(2, "B"), HEARTBEAT(3, "H"), MESSAGE(
			4, "M"), RESENDREQ(5, "R"), RESET(6, "S"), INVENTORY(7,"I");

	private final int num;
	private final String command;
	/**
	 * Field used to define the delimiter for different parts of a message
	 */
	public static final String MESSAGE_SPLITER = " ";

	/**
	 * Possible statuses for a response
	 */
	public static final String MESSAGE_STATUS_OK = "OK";

	public static final String MESSAGE_STATUS_ERROR = "ER";

	MCommand(int num, String command)
	{
		this.num = num;

		this.command = command;
	}

	public int toInt()
	{
		return num;
	}

	public String toCode()
	{
		return command;
	}

	public static MCommand getValue(String s)
	{
		// Make the string equalsIgnoreCase to Command
		s = s.toUpperCase();

		// Convert regarding the command short names
		if (LOGIN.toCode().equals(s))
		{
			return LOGIN;
		}
		else if (QUIT.toCode().equals(s))
		{
			return QUIT;
		}
		else if (BROADCAST.toCode().equals(s))
		{
			return BROADCAST;
		}
		else if (HEARTBEAT.toCode().equals(s))
		{
			return HEARTBEAT;
		}
		else if (MESSAGE.toCode().equals(s))
		{
			return MESSAGE;
		}
		else if (RESENDREQ.toCode().equals(s))
		{
			return RESENDREQ;
		}		
		else if (RESET.toCode().equals(s))
		{
			return RESET;			
		}		
		else if (INVENTORY.toCode().equals(s))
		{
			return INVENTORY;			
		}
		throw new IllegalArgumentException("Unrecognized command: " + s);
	}

}
